/*
 * Shows a member's profile in a bottom sheet and reports a profile-viewed analytics event once the
 * view is built. newInstance packs the member, the channel and an optional message id into the
 * arguments. onViewCreated reads them back, fills the avatar, name, about and joined-date views,
 * and wires the close button. The course id and title come from a "COURSE_DETAIL" argument when
 * one is present and are otherwise null.
 */
package community.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import binding.MemberBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.reader.community.ChannelModel
import com.galridex.reader.community.CourseDetail
import com.galridex.reader.community.Member
import resources.LayoutRes as LayoutIds
import app.community.media.Analytics2
import app.community.media.ChannelStore
import app.community.media.MediaPicker

class MemberBottomSheet : BottomSheetDialogFragment() {

    lateinit var binding: MemberBottomSheetBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, LayoutIds.dialog_channel_member, container, false)
        return binding.root
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any argument may be absent: a missing USER leaves every profile view unfilled and the
        // close button unwired, but the analytics call still runs.
        val user = arguments?.getParcelable<Member>("USER")
        val courseDetail = arguments?.getParcelable<CourseDetail>("COURSE_DETAIL")
        val channel = arguments?.getParcelable<ChannelModel>("CHANNEL")
        val msgUuid: String? = arguments?.getString("messageUuid")

        user?.let {
            MediaPicker.loadRoundedImage(binding.profileImage, it.imageUrl)

            // A null or empty last name shows the first name alone, so no trailing space appears.
            if (it.lastName.isNullOrEmpty()) {
                binding.nameText.text = it.firstName
            } else {
                binding.nameText.text = it.firstName + " " + it.lastName
            }

            // Only null hides the view; an empty about string still shows it, blank.
            if (it.about != null) {
                binding.aboutText.visibility = View.VISIBLE
                binding.aboutText.text = it.about
            } else {
                binding.aboutText.visibility = View.GONE
            }

            binding.closeButton.setOnClickListener {
                onCloseClicked(it)
            }

            if (it.joinedAt != null) {
                binding.joinedText.visibility = View.VISIBLE
                binding.joinedText.text = "joined " + ChannelStore.formatDate(
                    it.joinedAt!!
                )
            } else {
                binding.joinedText.visibility = View.GONE
            }
        }

        val courseId = courseDetail?.courseId
        val courseTitle = courseDetail?.title
        // The source is "message" when the host activity is an AppCompatActivity and null
        // otherwise.
        val source = when {
            activity is AppCompatActivity -> "message"
            activity is AppCompatActivity -> "channel_details"
            else -> null
        }

        Analytics2.trackProfileViewed(
            channel = channel,
            courseTitle = courseTitle,
            courseId = courseId,
            source = source,
            messageUuid = msgUuid
        )
    }

    companion object {
        /**
         * msgUUId defaults to null, so a profile opened outside a message sends no message id to
         * analytics.
         */
        fun newInstance(member: Member, channel: ChannelModel?, msgUUId: String? = null): MemberBottomSheet {
            return MemberBottomSheet().apply {
                arguments = bundleOf(
                    "USER" to member,
                    "messageUuid" to msgUUId,
                    "CHANNEL" to channel
                )
            }
        }
    }
}
