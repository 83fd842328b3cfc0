package app.status

import android.app.Application
import com.community.retrofit.ApiInterface
import com.galridex.reader.community.Member
import com.galridex.reader.community.MessageModel
import net.brimeza.RetrofitProvider
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The community channels this user has joined, and who listens for their unread state.
 */
object ChannelRepository {

    /** Told whether the joined channels have unread messages. */
    interface UnreadMessageStatusListener {
        fun onUnreadChanged(hasUnread: Boolean)
    }

    /** Told which member was picked (e.g. to open an audio room with them). */
    interface MemberSelectListener {
        fun onMemberSelected(member: Member)
    }

    /** Gets a fetched message. */
    interface MessageListener {
        fun onMessage(model: MessageModel)
    }

    private val joinedChannels = LinkedHashSet<String>()
    private val unreadListeners = ArrayList<UnreadMessageStatusListener>()

    fun joinChannel(application: Application, slug: String) {
        joinedChannels.add(slug)
    }

    fun leaveChannel(application: Application, slug: String) {
        joinedChannels.remove(slug)
    }

    fun addUnreadMessageStatusListener(listener: UnreadMessageStatusListener) {
        if (!unreadListeners.contains(listener)) unreadListeners.add(listener)
    }

    fun removeUnreadMessageStatusListener(listener: UnreadMessageStatusListener) {
        unreadListeners.remove(listener)
    }

    /** Fetches one message by its uuid from the community API; [listener] hears only of a found one. */
    fun getMessageById(messageId: String, listener: MessageListener) {
        RetrofitProvider.getRetrofit().create(ApiInterface::class.java).getMessage(messageId)
            .enqueue(object : Callback<MessageModel> {
                override fun onResponse(call: Call<MessageModel>, response: Response<MessageModel>) {
                    response.body()?.let { listener.onMessage(it) }
                }

                override fun onFailure(call: Call<MessageModel>, t: Throwable) {}
            })
    }
}
