/*
 * Reads ExoPlayer's on-device download index to tell whether a video has a finished download.
 */
package player

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest

/** The videos downloaded on this device (ExoPlayer's download index, keyed by the video's address). */
class DownloadTracker(context: Context) {

    private val downloadIndex = DefaultDownloadIndex(StandaloneDatabaseProvider(context))

    /** The request a finished download of [uri] was made with, or null when it is not downloaded. */
    fun getDownloadRequest(uri: Uri): DownloadRequest? {
        // Runs a database query on the calling thread; the lookup id is the exact address string.
        val download = downloadIndex.getDownload(uri.toString())
        // Queued, running, failed or removed entries give null as well.
        return if (download != null && download.state == Download.STATE_COMPLETED) download.request else null
    }
}
