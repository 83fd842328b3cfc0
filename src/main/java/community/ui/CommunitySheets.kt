/*
 * Holds a holder of the message screen for microphone permission results, and the long-press sheet
 * of message actions. The sheet reads its message from the MESSAGE argument that newInstance sets.
 * For each action it dismisses itself and then calls back into its parent MessageFragment.
 */
package community.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.reader.community.MessageModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The screen that may record a voice note once the microphone is allowed. */
class AudioPermissionListener(val fragment: MessageFragment)

/** A message's actions (long press): reply in its thread, or react. Shown as a child of MessageFragment. */
class MessageActionsSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val message = arguments?.getParcelable<MessageModel>("MESSAGE")
        // The sheet must be shown through MessageFragment's child fragment manager; under any
        // other parent this cast throws.
        val fragment = parentFragment as MessageFragment
        // 16dp in pixels; for example, 48 px at a density of 3.0.
        val padding = (resources.displayMetrics.density * 16).toInt()
        fun action(label: String, onClick: () -> Unit) = TextView(requireContext()).apply {
            text = label
            setPadding(padding, padding, padding, padding)
            setOnClickListener {
                // Dismissed before the action runs, so the sheet is gone before the reply screen
                // or the emoji picker opens.
                dismiss()
                onClick()
            }
        }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // Reply shows when the message is missing, when it allows replies, or when its member
            // has role 1; otherwise only React is offered.
            if (message == null || message.isReplyAllowed || message.member?.role == 1) addView(action("Reply") { fragment.openReplies(message, "message_actions") })
            // Without a message, React still shows but does nothing when tapped.
            addView(action("React") { message?.let { fragment.openEmojiPicker(requireActivity() as AppCompatActivity, it) } })
        }
    }

    companion object {
        fun newInstance(message: MessageModel): MessageActionsSheet = MessageActionsSheet().apply {
            arguments = Bundle().apply { putParcelable("MESSAGE", message) }
        }
    }
}
