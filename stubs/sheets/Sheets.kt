// Stand-in for the Dyte UI kit: its meeting sheet, join-stage dialog and settings sheet.
package sheets

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import meeting.MeetingClient
import stage.StageStatus
import uikitsetup.DesignTokens
import uikitsetup.UiKitBuilder

/** The meeting's "more" sheet: its one action leaves the meeting. */
class MeetingBottomSheet(context: Context, meeting: MeetingClient, tokens: DesignTokens) : BottomSheetDialog(context) {
    init {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(tokens.background)
        }
        content.addView(Button(context).apply {
            text = "Leave"
            setOnClickListener {
                meeting.leave({ dismiss() }, { dismiss() })
            }
        })
        setContentView(content)
    }
}

/** Asks the local user to join the stage; joining puts them on stage with microphone and camera on. */
class JoinStageDialog(context: Context, tokens: DesignTokens) : AppCompatDialog(context) {
    private val joinButton = Button(context).apply { text = "Join stage" }

    init {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(tokens.background)
        }
        content.addView(TextView(context).apply {
            text = "Join the stage?"
            setTextColor(tokens.onBackground)
        })
        content.addView(joinButton)
        content.addView(Button(context).apply {
            text = "Cancel"
            setOnClickListener { dismiss() }
        })
        setContentView(content)
    }

    fun activate(meeting: MeetingClient) {
        joinButton.setOnClickListener {
            meeting.updateStageStatus(StageStatus.ON_STAGE)
            meeting.localUser.enableAudio()
            meeting.localUser.enableVideo()
            dismiss()
        }
    }
}

/** Microphone and camera switches for the local user of the current meeting. */
class SettingsSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val self = UiKitBuilder.getInstance().meeting.localUser
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(SwitchCompat(context).apply {
                text = "Microphone"
                isChecked = self.audioEnabled
                setOnCheckedChangeListener { _, on -> if (on) self.enableAudio() else self.disableAudio() }
            })
            addView(SwitchCompat(context).apply {
                text = "Camera"
                isChecked = self.videoEnabled
                setOnCheckedChangeListener { _, on -> if (on) self.enableVideo() else self.disableVideo() }
            })
        }
    }
}
