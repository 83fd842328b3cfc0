/*
 * Lists the community's entities and switches to a channel's MessageFragment when one is opened.
 * onCreate first configures AppConfig as a student and builds the header, list and container in
 * code. It then fetches the entities in lifecycleScope; on success it reconfigures with the
 * returned role, fills the list and, if the activity was launched from a push, opens the named
 * channel. openChannel hides the list, gives the container the spare height and puts the chat
 * fragment in it, after which a header tap opens ChannelDetailsActivity.
 */
package com.community.activities

import adapter.MessageAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.community.adapters.CommunityEntityAdapter
import app.community.media.AppConfig
import app.community.media.ChannelStore
import com.community.retrofit.ApiInterface
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.community.ChannelModel
import com.galridex.reader.community.Entity
import com.galridex.reader.retrofit.NetworkResponse
import community.blocked.BlockedUserList
import community.ui.MessageFragment
import databinding.FragmentMessageBinding
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider
import resources.StringRes
import utils.OverlayMode

/**
 * The community: the user's groups and their channels; a tapped channel's chat (MessageFragment)
 * opens in place of the list.
 */
open class MessageActivity : AppCompatActivity() {

    /** The search / mentions overlay over the channel list; none is open in this app yet. */
    class MessageOverlayFragment : Fragment() {
        var mode: OverlayMode? = null
        var binding: FragmentMessageBinding? = null
        var messageAdapter: MessageAdapter? = null
    }

    /**
     * Only this class can set it; other classes can only read it.
     */
    var overlayFragment: MessageOverlayFragment? = null
        private set

    private lateinit var header: TextView
    private lateinit var entityList: RecyclerView
    private lateinit var container: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val level = ApplicationLevel.getInstance()
        // Configured first with no role, which gives student, so the community screens have a user
        // before the entities load. The fetch below may change this to teacher.
        configure(null)
        AppConfig.initEmojis()

        val padding = (resources.displayMetrics.density * 16).toInt()
        header = TextView(this).apply {
            text = level.getLocalizedString(StringRes.messages, "messages")
            setPadding(padding, padding, padding, padding)
        }
        entityList = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@MessageActivity) }
        // A generated id is needed because the fragment transaction in openChannel finds the
        // container by this id.
        container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            // The list takes all the spare height (weight 1). The container starts with height 0
            // and weight 0, so it takes no space until openChannel changes its weight.
            addView(entityList, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0f))
        })

        // Tied to the activity's lifecycle, so the request is cancelled if the activity is
        // destroyed first. An error response leaves the list empty and keeps the student
        // configuration.
        lifecycleScope.launch {
            val response = RetrofitProvider.getRetrofit().create(ApiInterface::class.java).getEntities()
            if (response is NetworkResponse.Success) {
                // Only role 1 switches the configuration to teacher.
                configure(response.body?.role)
                // Copied into an ArrayList. A null body or a null entity list gives an empty list.
                val entities = ArrayList(response.body?.entities.orEmpty())
                entityList.adapter = CommunityEntityAdapter(this@MessageActivity, entities)
                // Runs after the adapter is set, so the list already exists behind the opened
                // channel.
                openNotifiedChannel(entities)
            }
        }
    }

    /** The user for the community's screens: an admin of the community ([role] 1) is a teacher there. */
    private fun configure(role: Int?) {
        // Only role 1 maps to teacher; null, 0 and any other value map to student.
        val level = ApplicationLevel.getInstance()
        // configure keeps the user id in its roleName slot (see AppConfig.configure)
        AppConfig.configure(application, null, null, null, null, null, level.authToken, level.userId, null,
            if (role == 1) "teacher" else "student", null, null, null)
    }

    /** A push's tap (IS_NOTIFICATION, with the payload's channelUuid) opens that channel at once. */
    private fun openNotifiedChannel(entities: List<Entity>) {
        // Returns unless the launching intent has IS_NOTIFICATION set to true. Missing extras and
        // a false flag both leave the list showing.
        val extras = intent.extras?.takeIf { it.getBoolean("IS_NOTIFICATION") } ?: return
        for (entity in entities) {
            // Entities with no channel list, or with no channel matching channelUuid, are skipped.
            val channel = entity.channels?.firstOrNull { it.uuid == extras.getString("channelUuid") } ?: continue
            // The store is updated before the chat opens, so screens that read the selected entity
            // and channel see this one.
            ChannelStore.setSelectedEntity(entity)
            ChannelStore.setSelectedChannel(channel)
            openChannel(entity, channel)
            // Only the first matching entity opens. With no match, the list stays on screen.
            return
        }
    }

    /** Opens [channel]'s chat (a push's extras go with it, for the message it names); its header opens its details. */
    fun openChannel(entity: Entity, channel: ChannelModel) {
        // For example, a channel named general makes the header read #general.
        header.text = "#${channel.name}"
        header.setOnClickListener { startActivity(Intent(this, ChannelDetailsActivity::class.java).putExtra("CHANNEL", channel)) }
        // The list is hidden and the container takes its weight of 1, so the chat fills the space
        // below the header.
        entityList.visibility = View.GONE
        container.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        // Read from the launching intent every time. Any channel opened from this activity while
        // that intent carries IS_NOTIFICATION gets these extras.
        val notification = intent.extras?.takeIf { it.getBoolean("IS_NOTIFICATION") }
        // replace removes any chat already in the container. The transaction is not added to the
        // back stack, so back leaves the activity instead of returning to the list.
        supportFragmentManager.beginTransaction()
            .replace(container.id, MessageFragment.newInstance(entity, channel, BlockedUserList(), notification))
            .commit()
    }

    fun setHeaderVisible(visible: Boolean) {
        // GONE frees the header's space, so the rest of the column grows to fill it.
        header.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
