// Stand-in for the Dyte UI kit: its loader, error and meeting-title views.
package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import meeting.MeetingClient

/** A spinner in the middle of the screen. */
class DyteLoaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    init {
        addView(ProgressBar(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}

/** The error's message and a button that runs the given action. */
class DyteErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val messageView = TextView(context)
    private val actionButton = Button(context).apply { text = "Close" }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(messageView)
        addView(actionButton)
    }

    fun showError(exception: Exception, onAction: () -> Unit) {
        messageView.text = exception.message ?: exception.toString()
        actionButton.setOnClickListener { onAction() }
    }
}

class DyteMeetingTitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun activate(meeting: MeetingClient) {
        text = meeting.meetingTitle
    }
}
