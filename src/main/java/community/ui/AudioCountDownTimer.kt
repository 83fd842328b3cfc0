package community.ui

import android.os.CountDownTimer
import com.galridex.reader.utility.formatSecondsToClock

/**
 * Ticks once a second; the label shows elapsed time, not time left.
 */
class AudioCountDownTimer(
    millisInFuture: Long,
    private val fragment: MessageFragment
) : CountDownTimer(millisInFuture, 1000) {

    private val durationMillis = millisInFuture

    override fun onTick(millisUntilFinished: Long) {
        // Elapsed seconds, e.g. 60000 ms total with 45000 left shows 15.
        fragment.binding.recordingTimer.text =
            formatSecondsToClock(((durationMillis - millisUntilFinished) / 1000).toInt())
    }

    override fun onFinish() {
        // At the limit the recording ends as the stop button ends it.
        fragment.binding.btnStopRecording.performClick()
    }
}
