/*
 * A button that runs a join-stage action supplied by the caller on tap and mirrors the local
 * user's stage status. activate moves its stage listener onto the given meeting and shows the
 * current status at once. Later changes arrive through the listener, and detaching from the window
 * unregisters it.
 */
package com.galridex.reader.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import listeners.StageEventsListener
import meeting.MeetingClient
import stage.StageStatus

/**
 * Raises the learner's hand to join the stage: a tap runs the join-stage listener. Once activated
 * with a meeting, the button follows the learner's stage status and is off while they are on stage.
 */
class RaiseHandButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    /**
     * Defaults to a no-op, so a tap before setJoinStageClickListener does nothing.
     */
    private var joinStageClickListener: () -> Unit = {}
    private var meeting: MeetingClient? = null

    private val stageListener = object : StageEventsListener {
        override fun onStageStatusUpdated(stageStatus: StageStatus) {
            showStatus(stageStatus)
        }
    }

    init {
        text = "Raise hand"
        setOnClickListener { joinStageClickListener() }
    }

    fun setJoinStageClickListener(listener: () -> Unit) {
        joinStageClickListener = listener
    }

    fun activate(meeting: MeetingClient) {
        // The listener is removed from any earlier meeting first, so after a second activate only
        // the new meeting's updates change this button.
        this.meeting?.removeStageEventsListener(stageListener)
        this.meeting = meeting
        meeting.addStageEventsListener(stageListener)
        // Shows the status at once, so the button is correct before any update arrives.
        showStatus(meeting.localUser.stageStatus)
    }

    private fun showStatus(status: StageStatus) {
        text = if (status == StageStatus.ON_STAGE) "On stage" else "Raise hand"
        // Any status other than ON_STAGE enables the button and shows "Raise hand".
        isEnabled = status != StageStatus.ON_STAGE
    }

    override fun onDetachedFromWindow() {
        meeting?.removeStageEventsListener(stageListener)
        super.onDetachedFromWindow()
    }
}
