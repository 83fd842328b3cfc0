/*
 * Fetches live-session notes from the API and hands the returned file URL to the system
 * DownloadManager, tracking progress in a private DownloadState flow. downloadLiveNotes drives the
 * sequence: it sets InProgress, calls the API, marks Completed on success, then schedules
 * startDownload after a two-second delay on the IO dispatcher. checkDownloadStatus can later look
 * up a download by id and map the manager's status onto the same flow.
 */
package app.chat2

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galridex.reader.home.livesessions.LiveSessionEvent
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider

class LiveNotesViewModel(application: Application) : AndroidViewModel(application) {
    private val downloadStatus = MutableStateFlow<DownloadState>(DownloadState.Pending)
    private var downloadManager: DownloadManager? = null
    /**
     * This stays at -1 until startDownload enqueues a request and stores the id the manager
     * returns.
     */
    private var downloadId: Long = -1L

    fun checkDownloadStatus(context: Context, id: Long) {
        val query = DownloadManager.Query().apply {
            setFilterById(id)
        }
        downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // use closes the cursor even on the early return below.
        downloadManager?.query(query)?.use { cursor ->
            if (cursor.count == 0) {
                downloadStatus.value = DownloadState.Failed
                downloadManager?.remove(id)
                return
            }
            cursor.moveToFirst()
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            // Statuses other than running, successful or failed, such as paused or pending, fall
            // back to Pending.
            downloadStatus.value = when (status) {
                DownloadManager.STATUS_RUNNING -> DownloadState.InProgress
                DownloadManager.STATUS_SUCCESSFUL -> DownloadState.Completed
                DownloadManager.STATUS_FAILED -> DownloadState.Failed
                else -> DownloadState.Pending
            }
        }
    }

    fun startDownload(context: Context, url: String, title: String, itemId: String) {
        // An empty URL enqueues nothing and leaves downloadId unchanged.
        if(url.isEmpty()){
            return
        }

        val uri: Uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        request.setMimeType("application/zip")
        request.setDescription("description").setTitle(title)
        request.allowScanningByMediaScanner()
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        )
        // The file name is itemId followed by notes.zip, so item 42 is saved as 42notes.zip in the
        // public Downloads folder.
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            itemId + "notes.zip"
        )

        downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager?.let { downloadId = it.enqueue(request) }
    }

    fun downloadLiveNotes(courseId: String?, videoId: String) {
        viewModelScope.launch {
            downloadStatus.value = DownloadState.InProgress
            val response = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)
                .downloadLiveVideoNotes(videoId, courseId)
            when(response){
                is NetworkResponse.Success -> {
                    // Completed is set as soon as the API call succeeds, before the file download
                    // has been enqueued.
                    downloadStatus.value = DownloadState.Completed
                    val videoNoteEntity = LiveSessionEvent.NotesDownloaded(response.body!!)
                    Event(videoNoteEntity)
                    scheduleDownload(getApplication(), response.body.pdfUrl, "notes", videoId)
                }
                is NetworkResponse.Error -> {
                    downloadStatus.value = DownloadState.Failed
                }
            }
        }
    }
    fun scheduleDownload(context: Context, url: String, title: String, itemId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The request is enqueued only after this 2000 ms wait, and the wait ends without
            // enqueuing if the ViewModel is cleared first.
            delay(2000)
            startDownload(context, url, title, itemId)
        }
    }
}
