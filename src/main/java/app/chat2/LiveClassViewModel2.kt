/*
 * Holds the state of a live class screen: class details from the API, flags for live, chat,
 * session and flagged status, an in-class poll with the learner's chosen answers, the leaderboard,
 * and the download of class notes. Most setters push a value into a private MutableLiveData that
 * is exposed read-only, and network calls run in viewModelScope and post their results when they
 * finish. A poll moves through showPoll, then addAnswer or removeAnswer, then setPollStats, then
 * checkPollTimeUp for grading or time-out, and resetPoll clears it. Notes are fetched by
 * downloadLiveVideoNotes, then handed to the system DownloadManager two seconds later, with
 * downloadStateFlow reporting progress.
 */
package app.chat2

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galridex.reader.home.livesessions.LiveSessionEvent
import com.galridex.reader.models.DownloadLiveClassNotesResponse
import com.galridex.reader.models.LeaderBoardDetail
import com.galridex.reader.models.LiveClassResponse
import com.galridex.reader.models.PollAnswerStats
import com.galridex.reader.models.PollDetail
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import com.galridex.reader.utility.AnswerStatus
import com.galridex.reader.utility.AnswerStatus.CORRECT
import com.galridex.reader.utility.AnswerStatus.INCORRECT
import com.galridex.reader.utility.AnswerStatus.NO_POLL
import com.galridex.reader.utility.AnswerStatus.POLL_RECEIVED
import com.galridex.reader.utility.AnswerStatus.TIME_UP
import events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent
import net.brimeza.RetrofitProvider

class LiveClassViewModel2(application: Application) : AndroidViewModel(application) {

    /**
     * Fetched from the context on each downloadFile or queryDownloadStatus call; it stays null
     * until one of them runs.
     */
    private var downloadManager: DownloadManager? = null
    /**
     * Id returned by the last enqueue in downloadFile; it is -1 until a file has been enqueued.
     */
    private var downloadId: Long = -1L
    /**
     * Starts as Pending and is moved to InProgress, Completed or Failed by downloadLiveVideoNotes
     * and queryDownloadStatus.
     */
    private val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Pending)
    val downloadStateFlow: StateFlow<DownloadState>
        get() = _downloadState.asStateFlow()

    private val _classDetail: MutableLiveData<LiveClassResponse?> = MutableLiveData()
    val classDetail: LiveData<LiveClassResponse?>
        get() = _classDetail
    private val _isLive: MutableLiveData<Boolean> = MutableLiveData(false)
    val isLive: LiveData<Boolean>
        get() = _isLive
    private val _isBusy: MutableLiveData<Boolean> = MutableLiveData(false)
    val isBusy: LiveData<Boolean>
        get() = _isBusy
    private val _pollDetail: MutableLiveData<PollDetail?> = MutableLiveData()
    val pollDetail: LiveData<PollDetail?>
        get() = _pollDetail
    private val _pollStats: MutableLiveData<PollAnswerStats?> = MutableLiveData()
    val pollStats: LiveData<PollAnswerStats?>
        get() = _pollStats
    private val _leaderBoard: MutableLiveData<LeaderBoardDetail?> = MutableLiveData()
    val leaderBoard: LiveData<LeaderBoardDetail?>
        get() = _leaderBoard
    private val _pollResult: MutableLiveData<Any?> = MutableLiveData()
    private val _pollClosed: MutableLiveData<Boolean> = MutableLiveData(false)
    val pollClosed: LiveData<Boolean>
        get() = _pollClosed
    private val _endTimeUpdated: MutableLiveData<Boolean> = MutableLiveData(false)
    val endTimeUpdated: LiveData<Boolean>
        get() = _endTimeUpdated
    /**
     * Holds AnswerStatus value strings: NO_POLL until showPoll sets POLL_RECEIVED, then
     * checkPollTimeUp sets TIME_UP, CORRECT or INCORRECT, and resetPoll returns it to NO_POLL.
     */
    private val _pollState: MutableLiveData<String> = MutableLiveData(AnswerStatus.NO_POLL.value)
    val pollState: LiveData<String>
        get() = _pollState
    private val _answerSubmitted: MutableLiveData<Boolean> = MutableLiveData(false)
    val answerSubmitted: LiveData<Boolean>
        get() = _answerSubmitted
    private val _pollStarted = SingleLiveEvent<Boolean>()
    val pollStarted: LiveData<Boolean>
        get() = _pollStarted
    private val _currentTime: MutableLiveData<Long> = MutableLiveData(0)
    private val _liveSessionOpen = SingleLiveEvent<Boolean>()
    val liveSessionOpen: LiveData<Boolean>
        get() = _liveSessionOpen
    private val _chatEnabled = SingleLiveEvent<Boolean>()
    val chatEnabled: LiveData<Boolean>
        get() = _chatEnabled
    private val _flagged = SingleLiveEvent<Boolean>()
    val flagged: LiveData<Boolean>
        get() = _flagged
    /**
     * Answers the learner has picked. addAnswer appends without checking for duplicates, and
     * allAnswersCorrect compares this list with the poll's correct answers.
     */
    val selectedAnswers : MutableList<String> = mutableListOf()

    fun downloadLiveVideoNotes(courseId:String? = null, videoId:String) {
        viewModelScope.launch {
            // InProgress is set before the request is sent, so the UI shows the pending call while
            // it runs.
            _downloadState.value = DownloadState.InProgress
            val service = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)
            val result = service.downloadLiveVideoNotes(videoId,courseId)

            when(result) {
                is NetworkResponse.Success -> {
                    val liveClassDetail: DownloadLiveClassNotesResponse = result.body!!
                    val notes = LiveSessionEvent.NotesDownloaded(liveClassDetail)
                    Event(notes)
                    // The file request is enqueued two seconds later from a separate coroutine, so
                    // Completed below marks the notes response, not the finished file; the file's
                    // own status is read through queryDownloadStatus.
                    downloadNotesAfterDelay(getApplication(),liveClassDetail.pdfUrl,"notes",videoId)
                    _downloadState.value = DownloadState.Completed
                }

                is NetworkResponse.Error -> {
                    // An API error sets the state to Failed.
                    _downloadState.value = DownloadState.Failed
                }
            }
        }
    }
    fun loadClassDetail(courseId: String, itemId: String) {
        viewModelScope.launch {
            val service = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)
            // A success replaces classDetail with the fetched body. An error leaves classDetail
            // unchanged and sets isBusy to true.
            when(val result = service.fetchLiveClassDetail(courseId, itemId) ) {

                is NetworkResponse.Success -> {
                    _classDetail.value = result.body!!
                }

                is NetworkResponse.Error -> {
                    _isBusy.value = true
                }
            }

        }
    }

    fun startPoll() {
        _pollStarted.value = true
    }

    fun updatePollEndTime(endTimeEpoch: Long) {
        if(_pollDetail.value != null) {
            // endEpoch is changed in place on the existing PollDetail, which does not notify
            // pollDetail's observers; endTimeUpdated carries that signal instead. Without a poll
            // the call does nothing.
            _pollDetail.value!!.endEpoch = endTimeEpoch
            _endTimeUpdated.value = true
        }
    }

    fun closePoll() {
        _pollClosed.value = true
    }

   /**
    * Grades the current poll or marks it timed out, and does nothing when no poll is shown.
    * Example: with endEpoch 5000 and a current time of 5000 the state is TIME_UP, since the check
    * is >=; at 4999 the answers are graded.
    */
   fun checkPollTimeUp() {
       if(pollDetail.value != null) {
           val currentTimeEpoch = System.currentTimeMillis()
           // endEpoch is compared with System.currentTimeMillis, so it is read as epoch
           // milliseconds.
           if(currentTimeEpoch >= pollDetail.value!!.endEpoch) {
               _pollState.value = TIME_UP.value
           } else {
               // Grading needs setPollStats to have run with non-null correctAnswers; otherwise
               // allAnswersCorrect throws.
               val allCorrect = allAnswersCorrect()
               if(allCorrect)
                   _pollState.value = CORRECT.value
               else
                   _pollState.value = INCORRECT.value
           }
       }
   }

    /**
     * Looks up the row for the given downloadId. An empty cursor, meaning the id is unknown, sets
     * Failed and removes that id from DownloadManager.
     */
    fun queryDownloadStatus(context: Context, downloadId: Long) {
        val query = DownloadManager.Query().setFilterById(downloadId)
        downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager?.query(query)?.use { cursor ->
            if (cursor.count == 0) {
                _downloadState.value = DownloadState.Failed
                downloadManager?.remove(downloadId)
                return
            }

            cursor.moveToFirst()
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            // PAUSED, PENDING and any other status value map to Pending.
            _downloadState.value = when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> DownloadState.Completed
                DownloadManager.STATUS_FAILED -> DownloadState.Failed
                DownloadManager.STATUS_RUNNING -> DownloadState.InProgress
                else -> DownloadState.Pending
            }
        }
    }

    fun downloadNotesAfterDelay(context: Context,url: String, title: String ,itemId: String){
        viewModelScope.launch(Dispatchers.Main) {
            // Runs on the main thread after a fixed 2000 ms wait. It is cancelled along with
            // viewModelScope if the ViewModel is cleared first.
            delay(2000)
            downloadFile(context,url,title, itemId)
        }
    }

    fun downloadFile(context: Context,url: String, title: String, itemId: String) {
        // An empty URL enqueues nothing and leaves downloadId as it was.
        if(url.isEmpty())
            return

        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        request.setMimeType("application/zip")
        request.setDescription("description").setTitle(title)
        request.allowScanningByMediaScanner()
        // The download may run over mobile data or Wi-Fi.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // The file is saved in the public Downloads directory under itemId followed by notes.zip;
        // for example, item "42" becomes 42notes.zip.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,  "${itemId}notes.zip")
        downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager?.let { downloadId = it.enqueue(request) }
   }

    /**
     * True only when both lists have the same size and every correct answer is selected. Example:
     * selected [A, C] against correct [C, A] passes; [A] against [A, B] fails on size; [A, A]
     * against [A, B] fails on containsAll.
     */
    private fun allAnswersCorrect() : Boolean {
        return if(selectedAnswers.size == _pollStats.value!!.correctAnswers!!.size) {
            selectedAnswers.containsAll(_pollStats.value!!.correctAnswers!!)
        } else false
    }

    fun removeAnswer(answer: String) {
        if(selectedAnswers.contains(answer))
            // Removes only the first match; an answer that is not in the list is ignored.
            selectedAnswers.remove(answer)
    }

    fun addAnswer(answer: String) {
        selectedAnswers.add(answer)
    }

    /**
     * Restores every poll field to its initial value and clears selectedAnswers, so the next
     * showPoll starts from a clean state.
     */
    fun resetPoll() {
        _pollStarted.value = false
        _pollClosed.value = false
        _pollDetail.value = null
        _pollStats.value = null
        _pollState.value = NO_POLL.value
        _answerSubmitted.value = false
        _endTimeUpdated.value = false
        selectedAnswers.clear()
    }

    fun updateWatchTime(courseId: String, itemId: String, currentSeek: Int) {
        viewModelScope.launch {
            val service = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)
            val body = HashMap<String,String>()
            body["itemId"] = itemId
            // currentSeek is sent as a decimal string, for example 125 becomes "125", with
            // apiVersion fixed at "2".
            body["time"] = (currentSeek).toString()
            body["apiVersion"] = "2"
            val result = service.updateTime(courseId,body)

            when(result) {
                is NetworkResponse.Success -> {

                }

                else -> {

                }
            }
        }
    }

    fun setLeaderBoard(leaderBoardDetails: LeaderBoardDetail) {
        _leaderBoard.value = leaderBoardDetails
    }

    fun setLive(live: Boolean) {
        _isLive.value = live
    }

    fun setLiveSessionOpen(lsOpen: Boolean) {
        _liveSessionOpen.value = lsOpen
    }

    fun setChatEnabled(enabled: Boolean) {
        _chatEnabled.value = enabled
    }

    fun setPollStats(pollAnswerStats: PollAnswerStats) {
        _pollStats.value = pollAnswerStats
    }

    /**
     * Receiving a poll moves pollState to POLL_RECEIVED. Selections and stats from an earlier poll
     * stay until resetPoll runs.
     */
    fun showPoll(poll: PollDetail) {
        _pollDetail.value = poll
        _pollState.value = POLL_RECEIVED.value
    }

    fun setCurrentTime(second: Long) {
        _currentTime.value = second
    }

    fun setFlagged(flag: Boolean) {
        _flagged.value = flag
    }

    fun markAnswerSubmitted() {
        _answerSubmitted.value = true
    }
}
