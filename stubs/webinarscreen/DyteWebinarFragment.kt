// Stand-in for the Dyte UI kit: the webinar screen (a viewer's view of the stage).
package webinarscreen

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import uikitsetup.UiKitBuilder

/** Shows the meeting's title on the stage colour; no media is played by the stand-in. */
class DyteWebinarFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val kit = UiKitBuilder.getInstance()
        return TextView(requireContext()).apply {
            text = kit.meeting.meetingTitle
            gravity = Gravity.CENTER
            setBackgroundColor(kit.designTokens.background)
            setTextColor(kit.designTokens.onBackground)
        }
    }
}
