/*
 * Holds the state of a single webinar poll. setPollDetail moves the state to POLL_RECEIVED, and
 * the learner's choices then collect through addAnswer and removeAnswer. checkAnswer compares
 * those choices with the correct answers in the poll stats to reach TIME_UP, CORRECT or INCORRECT,
 * and reset returns everything to NO_POLL. Alongside this it carries one-shot UI events, such as
 * opening the chat or refreshing, and posts watch time to the server.
 */
package app.chat2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galridex.reader.models.LeaderBoardDetail
import com.galridex.reader.models.PollAnswerStats
import com.galridex.reader.models.PollDetail
import com.galridex.reader.models.WebinarChatModel
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import com.galridex.reader.utility.AnswerStatus
import livedata.SingleLiveEvent
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider

class WebinarPollViewModel(application: Application): AndroidViewModel(application) {

    private val pollActive = MutableLiveData<Boolean>(false)
    private val _pollDetail = MutableLiveData<PollDetail?>()
    private val _pollAnswerStats = MutableLiveData<PollAnswerStats?>()
    private val pollUpdates = MutableLiveData<Nothing>()
    private val pollTimer = MutableLiveData<Nothing>()
    private val _pollVisible = MutableLiveData<Boolean>(false)
    private val _pollEndUpdated = MutableLiveData<Boolean>(false)
    private val _pollState = MutableLiveData(AnswerStatus.NO_POLL.value)
    private val _resultsVisible = MutableLiveData<Boolean>(false)
    private val _pollDismissed = MutableLiveData<Boolean>(false)
    private val _leaderBoardDetail = MutableLiveData<LeaderBoardDetail?>()
    private val chatModel = MutableLiveData<WebinarChatModel?>()
    private val _openChatEvent = SingleLiveEvent<Boolean>()
    private val _refreshEvent = SingleLiveEvent<Boolean>()
    private val seekTime = SingleLiveEvent<Long>()
    /**
     * A plain list, not LiveData, so changes are not observed. getSelectedAnswers returns this
     * same list object, viewed as a read-only List.
     */
    private val _selectedAnswers = ArrayList<String>()

    fun getSelectedAnswers(): List<String> = _selectedAnswers
    fun getOpenChatEvent():LiveData<Boolean> = _openChatEvent
    fun getRefreshEvent():LiveData<Boolean> = _refreshEvent
    fun getLeaderBoardDetail(): LiveData<LeaderBoardDetail?> = _leaderBoardDetail
    fun getPollAnswerStats(): LiveData<PollAnswerStats?> = _pollAnswerStats
    fun getPollDetail(): LiveData<PollDetail?> = _pollDetail
    fun getPollState(): LiveData<String> = _pollState
    fun getResultsVisible(): LiveData<Boolean> = _resultsVisible
    fun getPollVisible(): LiveData<Boolean> = _pollVisible
    fun getPollEndUpdated(): LiveData<Boolean> = _pollEndUpdated
    fun getPollDismissed(): LiveData<Boolean> = _pollDismissed

    fun openChat() {
        _openChatEvent.value = true
    }

    fun triggerRefresh() {
        _refreshEvent.value = true
    }

    /** The learner closed the poll panel (or its results were shown long enough). */
    fun dismissPoll() {
        _pollDismissed.value = true
    }

    fun showPoll() {
        _pollVisible.value = true
    }

    /**
     * Removes only the first occurrence. addAnswer does not check for duplicates, so an answer
     * added twice needs two removals.
     */
    fun removeAnswer(answer: String) {
        if(_selectedAnswers.contains(answer))
            _selectedAnswers.remove(answer)
    }

    fun addAnswer(answer: String) {
        _selectedAnswers.add(answer)
    }

    fun setChatModel(chatModel: WebinarChatModel) {
        this.chatModel.value = chatModel
    }

    fun setLeaderBoardDetails(leaderBoardDetails: LeaderBoardDetail) {
        _leaderBoardDetail.value = leaderBoardDetails
    }

    fun setPollAnswerStats(pollAnswerStats: PollAnswerStats) {
        _pollAnswerStats.value = pollAnswerStats
    }

    /**
     * Moves the state to POLL_RECEIVED whatever the state was before.
     */
    fun setPollDetail(poll: PollDetail) {
        _pollDetail.value = poll
        _pollState.value = AnswerStatus.POLL_RECEIVED.value
    }

    fun setSeekTime(time: Long) {
        seekTime.value = time
    }

    fun showResults() {
        _resultsVisible.value = true
    }

    /**
     * Changes endEpoch on the existing PollDetail instead of assigning a new value, so observers
     * of the poll detail are not notified. _pollEndUpdated is raised for them instead. With no
     * poll loaded, the call is ignored.
     */
    fun updatePollEndEpoch(epoch: Long) {
        if (_pollDetail.value != null) {
            _pollDetail.value!!.endEpoch = epoch
            _pollEndUpdated.value = true
        }
    }

    /** The poll's new end is taken: the flag is down until the next one. */
    fun clearPollEndUpdated() {
        _pollEndUpdated.value = false
    }

    /**
     * Sends the item, the time, the seek time and apiVersion "2". Both outcomes are ignored, so
     * nothing is published.
     */
    fun updateWatchTime(courseId: String, itemId: String, time: String, seekTime: String) {

        viewModelScope.launch {
            val apiService = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)

            val request: HashMap<String, String> = HashMap()
            request["itemId"] = itemId
            request["time"] = time
            request["apiVersion"] = "2"
            request["videoSeekTime"] = seekTime

            when (val response = apiService.updateTime(courseId, request)) {
                is NetworkResponse.Success -> {

                }

                is NetworkResponse.Error -> {

                }
            }
        }
    }

    /**
     * Does nothing when no poll is loaded. The deadline is checked first, against
     * currentTimeMillis, so once endEpoch has passed the result is TIME_UP even if the answers are
     * right.
     */
    fun checkAnswer() {
        _pollDetail.value?.let {
            val endTime = System.currentTimeMillis()
            if (endTime >= it.endEpoch) {
                _pollState.value = AnswerStatus.TIME_UP.value
            } else if (allAnswersCorrect()) {
                _pollState.value = AnswerStatus.CORRECT.value
            } else {
                _pollState.value = AnswerStatus.INCORRECT.value
            }
        }
    }

    /**
     * Requires the poll stats and their correctAnswers to be set; otherwise !! throws. Equal size
     * plus containsAll means selecting b,a for the correct answers a,b is correct. Selecting a,a
     * passes the size check but fails containsAll.
     */
    private fun allAnswersCorrect(): Boolean {
        return if (_selectedAnswers.size == _pollAnswerStats.value!!.correctAnswers!!.size) {
            _selectedAnswers.containsAll(_pollAnswerStats.value!!.correctAnswers!!)
        } else {
            false
        }
    }

    /**
     * Clears the poll fields and the selected answers. The leaderboard detail, the chat model and
     * the seek time are kept.
     */
    fun reset() {
        _openChatEvent.value = false
        _pollVisible.value = false
        _pollDetail.value = null
        _pollAnswerStats.value = null
        _pollState.value = AnswerStatus.NO_POLL.value
        _resultsVisible.value = false
        _pollEndUpdated.value = false
        _pollDismissed.value = false
        _selectedAnswers.clear()
    }


}
