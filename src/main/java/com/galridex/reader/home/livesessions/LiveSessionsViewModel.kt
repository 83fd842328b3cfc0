package com.galridex.reader.home.livesessions

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.reader.people.LiveSessionsViewState
import base.BaseViewModel
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider

/**
 * Loads one live session for the landing page and downloads its whiteboard notes.
 */
class LiveSessionsViewModel : BaseViewModel() {

    private val _viewState = MutableLiveData(LiveSessionsViewState(null))
    override val viewState: LiveData<LiveSessionsViewState> = _viewState

    /** Id of the notes download in progress, -1 when there is none. */
    private var downloadId = -1L

    fun processIntent(event: AnalyticsTracker) {
        when (event) {
            is AnalyticsTracker.FetchLiveSession -> fetchLiveSession(event.isLoggedIn, event.itemId)
        }
    }

    private fun fetchLiveSession(isLoggedIn: Boolean, itemId: String?) {
        if (itemId.isNullOrEmpty()) {
            _viewState.value = LiveSessionsViewState(LiveSessionResult.Empty)
            return
        }
        _viewState.value = LiveSessionsViewState(LiveSessionResult.Loading)
        viewModelScope.launch {
            val service = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)
            // A logged-in user gets the session with their registration; others the public one.
            val response = if (isLoggedIn) {
                service.getLiveSessionMetaByIdForLoggedInUser(itemId)
            } else {
                service.getLiveSessionMetaByid(itemId)
            }
            val model = (response as? NetworkResponse.Success)?.body
            _viewState.value = LiveSessionsViewState(
                if (model != null) LiveSessionResult.Success(model) else LiveSessionResult.Empty
            )
        }
    }

    /**
     * Asks the server for the notes PDF of session [itemId] and hands its address to the
     * DownloadManager; [isWebinar] goes to the request as it is.
     */
    fun downloadWhiteboardPdf(isWebinar: String, itemId: String) {
        viewModelScope.launch {
            val response = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)
                .downloadLiveVideoNotes(itemId, isWebinar)
            val pdfUrl = (response as? NetworkResponse.Success)?.body?.pdfUrl
            if (pdfUrl.isNullOrEmpty()) return@launch
            val request = DownloadManager.Request(Uri.parse(pdfUrl))
                .setTitle("notes")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, itemId + "notes.pdf")
            val manager = ApplicationLevel.getInstance().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadId = manager.enqueue(request)
        }
    }

    /** A download finished: the notes download, if it was ours, is no longer in progress. */
    fun onDownloadComplete() {
        downloadId = -1L
    }
}
