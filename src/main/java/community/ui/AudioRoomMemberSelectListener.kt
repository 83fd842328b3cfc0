/*
 * Opens the audio rooms screen when a member is selected, passing the fragment's channel under
 * "CHANNEL" and the chosen member under "USER" as intent extras.
 */
package community.ui

import android.content.Intent
import app.status.ChannelRepository
import com.community.activities.AudioRoomsActivity
import com.galridex.reader.community.Member

class AudioRoomMemberSelectListener(
    private val fragment: MessageFragment
) : ChannelRepository.MemberSelectListener {

    override fun onMemberSelected(member: Member) {
        fragment.requireActivity().let { activity ->
            fragment.startActivity(
                Intent(activity, AudioRoomsActivity::class.java)
                    .putExtra("CHANNEL", fragment.channel)
                    .putExtra("USER", member)
            )
        }
    }
}
