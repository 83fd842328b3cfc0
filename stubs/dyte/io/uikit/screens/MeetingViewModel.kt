// Stand-in for the Dyte UI kit: the meeting screen's view model.
package dyte.io.uikit.screens

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import listeners.RoomEventsListener
import listeners.StageEventsListener
import meeting.MeetingClient
import stage.StageStatus
import uikitsetup.UiKitBuilder

/**
 * Joins the meeting built by UiKitBuilder and tells the screen what to show: loading, an error, the
 * group-call or webinar screen, or that the meeting is over.
 */
class MeetingViewModel : ViewModel() {

    sealed class State {
        class Error(val exception: Exception) : State()
        object Loading : State()
        object GroupCall : State()
        object LeaveRequested : State()
        object Ended : State()
        object WebinarNotLive : State()
        object WebinarLive : State()
    }

    val meeting: MeetingClient get() = UiKitBuilder.getInstance().meeting

    private val stateData = MutableLiveData<State>()
    val state: LiveData<State> get() = stateData

    private val loadingData = MutableLiveData(false)
    val loading: LiveData<Boolean> get() = loadingData

    private val noticeFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val notices: SharedFlow<String> get() = noticeFlow

    private val roomListener = object : RoomEventsListener {
        override fun onRoomLeft() {
            stateData.value = State.Ended
        }

        override fun onMeetingEnded() {
            stateData.value = State.Ended
        }
    }

    private val stageListener = object : StageEventsListener {
        override fun onStageStatusUpdated(stageStatus: StageStatus) {
            when (stageStatus) {
                StageStatus.ACCEPTED_TO_JOIN_STAGE -> noticeFlow.tryEmit("The host accepted your request to join the stage")
                StageStatus.ON_STAGE -> noticeFlow.tryEmit("You are on the stage")
                else -> Unit
            }
        }
    }

    fun start() {
        val meeting = meeting
        stateData.value = State.Loading
        loadingData.value = true
        meeting.addRoomEventsListener(roomListener)
        meeting.addStageEventsListener(stageListener)
        meeting.joinRoom({
            loadingData.value = false
            stateData.value = when {
                meeting.localUser.presetName.startsWith("group_call") -> State.GroupCall
                meeting.isLive -> State.WebinarLive
                else -> State.WebinarNotLive
            }
        }, {
            loadingData.value = false
            stateData.value = State.Error(it)
        })
    }

    override fun onCleared() {
        meeting.removeRoomEventsListener(roomListener)
        meeting.removeStageEventsListener(stageListener)
    }
}
