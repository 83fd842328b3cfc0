package community.ui

import android.os.CountDownTimer
import app.community.media.ChannelStore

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
            ChannelStore.formatDuration(((durationMillis - millisUntilFinished) / 1000).toInt())
    }

    override fun onFinish() {
        // onFinish goes to the tick handler, which presumably ends the recording at the limit.
        fragment.onAudioTimerTick()
    }
}
