/*
 * Builds its views in code: a title, an empty-list message, and a list of rows. load() fetches the
 * blocked members in lifecycleScope and show() rebuilds the rows from them. unblock() calls the
 * API and, on success, reloads the whole list. Because the coroutines are tied to the activity's
 * lifecycle, they stop when the activity is destroyed.
 */
package com.galridex.reader.home.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.community.media.ChannelStore
import com.community.retrofit.ApiInterface
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.community.Member
import com.galridex.reader.retrofit.NetworkResponse
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider
import resources.StringRes

/** The blocked accounts screen that the settings open: whom the user blocked, each with a button that unblocks them. */
class BlockedUsersActivity : AppCompatActivity() {

    lateinit var list: LinearLayout
    lateinit var emptyText: TextView

    /**
     * The getter creates a new ApiInterface from RetrofitProvider on each access.
     */
    private val api: ApiInterface
        get() = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (resources.displayMetrics.density * 16).toInt()
        val title = TextView(this)
        title.text = ApplicationLevel.getInstance().getLocalizedString(StringRes.blocked_accounts, "blocked_accounts")
        title.setPadding(padding, padding, padding, padding)
        emptyText = TextView(this).apply {
            text = getString(StringRes.no_blocked_accounts)
            setPadding(padding, 0, padding, 0)
            visibility = View.GONE
        }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply {
            addView(LinearLayout(this@BlockedUsersActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(title)
                addView(emptyText)
                addView(list)
            })
        })
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            val response = api.getBlockedMembers()
            // Only a success updates the screen; after a failure the rows stay as they were, and
            // at start the empty message stays hidden. A null body or a null member list counts as
            // empty, which shows the message.
            if (response is NetworkResponse.Success) show(response.body?.members.orEmpty())
        }
    }

    private fun show(members: List<Member>) {
        // The list is cleared first, so a reload after an unblock does not repeat rows.
        list.removeAllViews()
        for (member in members) {
            list.addView(LinearLayout(this).apply {
                // A width of 0 with weight 1 gives the name all the width left over, which keeps
                // the button at the row's end.
                addView(TextView(context).apply { text = ChannelStore.displayName(member) },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(Button(context).apply {
                    text = getString(StringRes.unblock)
                    setOnClickListener { unblock(member) }
                })
            })
        }
        emptyText.visibility = if (members.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun unblock(member: Member) {
        lifecycleScope.launch {
            // If unblocking fails, nothing is reloaded and the row stays.
            if (api.unblockMember(member.userId) is NetworkResponse.Success) load()
        }
    }
}
