/*
 * Records microphone audio to a file after asking for the needed runtime permissions, keeping the
 * one active MediaRecorder in a shared field between start and stop. recordAudio picks the
 * permission set by API level, starts recording only from the accepted callback and then reports
 * success to the caller. A denial leads to a toast and the app settings screen. stopRecording
 * finishes and releases whatever recorder is held.
 */
package app.community.media

import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import fragment.permissions.askPermissions
import permission.PermissionResponse
import com.galridex.reader.utility.openAppSettings
import com.galridex.reader.utility.showLongToast
import java.io.IOException

object RecordUtils {
    /**
     * Set only after a successful start and cleared by stopRecording; null means nothing is
     * recording.
     */
    private var recorder: MediaRecorder? = null

    private var TAG = "RecordUtils"

    interface RecordCallback {
        fun onGranted()
    }

    fun recordAudio(activity: AppCompatActivity, recordedAudioPath: String, audioPermissionGrantedCallBack: RecordCallback) {
        // From API 33 on, storage permission is no longer requested
        if (Build.VERSION.SDK_INT >= 33) {
            activity.askPermissions(arrayOf("android.permission.RECORD_AUDIO")) {
                // onGranted runs only when the recorder actually started, so a failed prepare
                // never reaches the caller's callback.
                if (startRecording(recordedAudioPath)) audioPermissionGrantedCallBack.onGranted()
            }.onDenied { e ->
                onPermissionDenied(activity, e)
            }
            return
        }
        activity.askPermissions(arrayOf("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (startRecording(recordedAudioPath)) audioPermissionGrantedCallBack.onGranted()
        }.onDenied { e ->
            onPermissionDenied(activity, e)
        }
    }

    private fun onPermissionDenied(activity: AppCompatActivity, e: PermissionResponse) {
        val denied: Collection<*>? = e.deniedPermissions()
        if (!denied.isNullOrEmpty()) {
            showLongToast("Kindly provide audio permission")
            openAppSettings(activity)
        }
    }

    fun stopRecording() {
        val mediaRecorder = recorder
        if (mediaRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when stopped before any valid data
                // was recorded; the failure is only logged, and release in finally still frees the
                // recorder.
                mediaRecorder.stop()
            } catch (e: RuntimeException) {
                Log.e(TAG, "stop() failed")
            } finally {
                mediaRecorder.release()
            }
        }
        recorder = null
    }

    private fun startRecording(recordedAudioPath: String): Boolean {
        val recorder2 = MediaRecorder()
        // MIC source, MPEG_4 container, AAC encoder
        recorder2.setAudioSource(1)
        // MediaRecorder requires the source before the output format, and the output file and
        // encoder after it; reordering these calls throws IllegalStateException.
        recorder2.setOutputFormat(2)
        recorder2.setOutputFile(recordedAudioPath)
        recorder2.setAudioEncoder(3)
        // Mono at 16 kHz and 64 kbps.
        recorder2.setAudioChannels(1)
        recorder2.setAudioSamplingRate(16000)
        recorder2.setAudioEncodingBitRate(64000)
        // A failed prepare is logged and the recorder is released without being started.
        try {
            recorder2.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e(TAG, "prepare() failed")
            recorder2.release()
            return false
        }
        recorder2.start()
        recorder = recorder2
        return true
    }
}
