/*
 * Runs a live class or webinar session on top of a meeting client. onCreate reads the launch
 * extras, builds the client with its listeners, gets the chat, private-chat and live-class view
 * models, then starts the meeting view model and swaps the container between loader, error view
 * and fragments as its state changes. Once the room is joined, a watch-time timer starts and a
 * STOMP socket opens, whose public and per-user topics drive chat visibility, blocking, polls and
 * leaderboards through the view models. When the live-class view model reports pollClosed as true,
 * the selected answers go back over the same socket, so connectWebSocket must have run first.
 * onStop and onDestroy report the unreported seconds, and onDestroy also disposes the
 * subscriptions and disconnects.
 */
package com.galridex.reader.activity

import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.R
import com.galridex.reader.fragments.ActiveSpeakerWebinarFragment
import com.galridex.reader.models.BlockChatModel
import com.galridex.reader.models.LeaderBoardDetail
import com.galridex.reader.models.PollAddTime
import com.galridex.reader.models.PollAnswer
import com.galridex.reader.models.PollAnswerResponse
import com.galridex.reader.models.PollAnswerStats
import com.galridex.reader.models.PollDetail
import com.galridex.reader.models.WebinarChatModel
import com.galridex.reader.models.toPollAnswerStats
import com.galridex.reader.utility.AppConfig
import com.galridex.reader.utility.DisplayUtils.getOrientation
import com.galridex.reader.utility.LogUtil
import com.galridex.reader.utility.ProgressDialogHelper.setDialogWidthRatio
import com.galridex.reader.utility.SessionUtility
import defaultscreen.DefaultMeetingFragment
import io.reactivex.disposables.CompositeDisposable
import dyte.io.uikit.screens.MeetingViewModel
import dyte.io.uikit.screens.MeetingViewModel.State
import dyte.io.uikit.view.DyteErrorView
import dyte.io.uikit.view.DyteLoaderView
import live.events.LiveEvent
import listeners.PluginMessageListener
import listeners.RoomEventsListener
import listeners.SelfEventsListener
import listeners.StageEventsListener
import app.chat2.ChatViewModel
import app.chat2.PrivateChatViewModel
import app.chat2.PrivateChatViewModelFactory
import app.chat2.LiveClassViewModel2
import app.chat2.LiveClassViewModelFactory
import meeting.MeetingClient
import meetingmodels.MeetingInfo
import meetingstate.MeetingPlugin
import ua.naiksoftware.stomp.dto.StompHeader
import ua.naiksoftware.stomp.dto.StompMessage
import notices.ContainerMessageHelper
import io.reactivex.Completable
import io.reactivex.CompletableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import sheets.MeetingBottomSheet
import stage.StageStatus
import ua.naiksoftware.stomp.Stomp
import ua.naiksoftware.stomp.StompClient
import uikitsetup.FeatureConfig
import uikitsetup.FeatureToggle
import uikitsetup.UiKitBuilder
import uikitsetup.UiKitConfig
import uikitsetup.UiKitInfo
import webinarscreen.DyteWebinarFragment
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

class DyteMeetingActivity : AppCompatActivity() {

    /**
     * The FrameLayout R.id.clContainer. Every show method clears its child views before adding a
     * loader, an error view or a fragment.
     */
    private lateinit var container: FrameLayout

    /**
     * Set to false in onCreate and read once there, in the condition that applies the launch chat
     * settings.
     */
    private var restoring = false

    private lateinit var viewModel: MeetingViewModel
    /**
     * Built by initMeetingClient. The nested listener classes reach it through
     * activity.dyteMeeting, so it stays null-checked on every use.
     */
    private var dyteMeeting: MeetingClient? = null

    /**
     * Required. The getStringExtra call uses !!, so a missing DYTE_PARTICIPANT_AUTH_TOKEN extra
     * throws in onCreate.
     */
    private lateinit var authToken: String
    /**
     * Filled with toString(), so a missing extra becomes the text "null" and flows into socket
     * topics and watch-time reports.
     */
    private lateinit var itemId: String
    private lateinit var courseId: String
    private lateinit var adminId: String
    private lateinit var courseAssetType: String

    private lateinit var meetingRoomProgressBar: ProgressBar
    private lateinit var applicationLevel: ApplicationLevel
    /**
     * Passed as `enabled` to the chat factory and to chatViewModel.setAdmin. USER_BLOCKED and
     * USER_UNBLOCKED socket events later call setAdmin(true) and setAdmin(false).
     */
    private var userBlockedForChat: Boolean = false
    private lateinit var chatViewModel: ChatViewModel
    private lateinit var privateChatViewModel: PrivateChatViewModel
    private lateinit var dyteLiveClassViewModel: LiveClassViewModel2
    private var sessionUtility: SessionUtility? = null

    private var compositeDisposable: CompositeDisposable? = null
    private var stompClient: StompClient? = null

    /**
     * Set only by onRoomJoined. Until then stopUsageTimer reports nothing and onStart does not
     * restart the timer.
     */
    private var joined = false
    private var usageTimer: Timer? = null
    private var usageTask: TimerTask? = null
    /**
     * Start of the current unreported interval. It is reset when the timer starts and on each
     * minute tick, so stopUsageTimer reports only the remainder.
     */
    private var lastTickTime: Long = System.currentTimeMillis()
    /**
     * Guards against a second Timer. startUsageTimer sets it to true and stopUsageTimer sets it to
     * false.
     */
    private var timerRunning = false

    private var chatEnabled: Boolean = true
    private var privateChatEnabled: Boolean = true

    /**
     * The two limits default to 100 for private chat and 500 for group chat when the extras are
     * absent.
     */
    private var privateChatMessageLimit: Long = 0
    private var groupChatMessageLimit: Long = 0

    /**
     * Used with !! when both chat factories are built, so the CHAT_TOKEN extra must be present.
     */
    private var chatToken: String? = ""

    /**
     * Enabled from construction and registered in observeViewModels. It routes every back press to
     * handleBackPress.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleBackPress()
        }
    }

    /**
     * joined is set before startUsageTimer, so later onStop and onStart calls can report and
     * restart. The socket opens only here, so socket events arrive only after the room is joined.
     */
    private val roomEventListener = object : RoomEventsListener {
        override fun onRoomJoined() {
            super.onRoomJoined()
            joined = true
            startUsageTimer()
            connectWebSocket()
        }

        // Leaves the meeting with RESULT_OK through exitWithResult.
        override fun onMeetingEnded() {
            super.onMeetingEnded()
            exitWithResult()
        }
    }

    /**
     * Only onFinish matters. Started as PollTimer(2000, 1000), it marks the answer submitted about
     * two seconds after poll stats are shown, and onTick does nothing.
     */
    private inner class PollTimer(millis: Long, interval: Long) : CountDownTimer(millis, interval) {
        override fun onFinish() {
            dyteLiveClassViewModel.markAnswerSubmitted()
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }

    /**
     * Sends a viewer config to the plugin with the given id when that plugin reports "ready". The
     * dark-mode value comes from the map it shares with ConfigEventListener.
     */
    class PluginEventListener(
        private val activity: DyteMeetingActivity,
        private val pluginId: String,
        private val map: HashMap<String, Any>
    ) : PluginMessageListener {
        override fun onPluginMessage(plugin: MeetingPlugin, eventName: String, data: Any?) {
            super.onPluginMessage(plugin, eventName, data)
            // Messages from any other plugin are ignored.
            if (plugin.id != pluginId) return
            // Users with the webinar_presenter or group_call_host preset get no config from here.
            // Only the other participants are set to follow.
            if (activity.dyteMeeting?.localUser?.presetName == "webinar_presenter" || activity.dyteMeeting?.localUser
                    ?.presetName == "group_call_host"
            ) return
            // The first joined participant with a presenter or host preset. If there is none, the
            // id is null and the "follow" value below becomes the text "null".
            val presenterId =
                activity.dyteMeeting?.participants?.joined?.filter { it.presetName == "webinar_presenter" || it.presetName == "group_call_host" }
                    ?.firstOrNull()?.id
            // Once the plugin is ready, make it follow the presenter in viewer mode
            if (eventName == "ready") plugin.sendData(
                "config",
                mapOf(
                    "eventName" to "config",
                    "follow" to "${presenterId}",
                    "role" to "viewer",
                    "zenMode" to true,
                    "darkMode" to map["darkMode"] as Boolean,
                    "infiniteCanvas" to false
                )
            )
        }
    }

    /**
     * Handles every broadcast message, whatever its type. It updates dark mode from the payload
     * and resends the shared config map to the active plugin with the given id. It also forwards
     * live-session and flag updates to the live-class view model.
     */
    class ConfigEventListener(
        private val activity: DyteMeetingActivity,
        private val map: HashMap<String, Any>,
        private val pluginId: String
    ) : SelfEventsListener {

        /**
         * Starts as true and keeps its last value when a broadcast carries no "enabled" key.
         */
        private var darkMode = true

        override fun onBroadcastMessage(type: String, payload: Map<String, Any?>) {

            val mode = payload["enabled"]
            if (mode != null) {
                // Throws ClassCastException if "enabled" is present but not a Boolean.
                darkMode = mode as Boolean
            }
            // Writes into the same map that PluginEventListener reads on "ready", so a later ready
            // event uses the latest mode.
            map["eventName"] = "config"
            map["darkMode"] = darkMode
            activity.dyteMeeting?.plugins?.active?.forEach {
                if (it.id == pluginId) it.sendData(
                    "config",
                    map
                )
            }
        }

        override fun onLiveSessionUpdate(enabled: Boolean) {
            activity.dyteLiveClassViewModel.setLiveSessionOpen(enabled)
        }

        override fun onFlagUpdate(enabled: Boolean) {
            activity.dyteLiveClassViewModel.setFlagged(enabled)
        }

    }

    /**
     * The live-class view model is obtained before initMeetingClient because the listeners
     * registered there call into it. The meeting view model is started only after the chat view
     * models are configured.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dyte_meeting)
        container = findViewById(R.id.clContainer)
        meetingRoomProgressBar = findViewById(R.id.progressbar_meeting_room)

        sessionUtility = SessionUtility.getInstance(this)
        val entryDyteScreenJson = sessionUtility!!.getResponseString("graphyChatEnabled")
        if (entryDyteScreenJson.equals("true", true)) {}
        restoring = false
        // Keeps the screen on while the activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applicationLevel = ApplicationLevel.getInstance()
        // FLAG_SECURE stops screenshots and screen recording of this window and hides its content
        // in the recent-apps preview.
        if (applicationLevel.isScreenCaptureBlocked) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        authToken = intent.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN")!!
        itemId = intent.getStringExtra("ITEM_ID").toString()
        courseAssetType = intent.getStringExtra("COURSE_ASSET_TYPE").toString()
        courseId = intent.getStringExtra("COURSE_ID").toString()
        chatEnabled = intent.getBooleanExtra("CHAT_ENABLED", true)
        adminId = intent.getStringExtra("ADMIN_ID") ?: ""
        chatToken = intent.getStringExtra("CHAT_TOKEN")
        groupChatMessageLimit = intent.getLongExtra("GROUP_CHAT_MESSAGE_LIMIT", 500)
        privateChatMessageLimit = intent.getLongExtra("PRIVATE_CHAT_MESSAGE_LIMIT", 100)
        privateChatEnabled = intent.getBooleanExtra("PRIVATE_CHAT_ENABLED", true)
        userBlockedForChat = intent.getBooleanExtra("USER_BLOCKED_FOR_CHAT", false)

        // Scoped to this activity, so the same instance is returned after a configuration change.
        dyteLiveClassViewModel = ViewModelProvider(this).get(LiveClassViewModel2::class.java)
        initMeetingClient(authToken)

        viewModel = ViewModelProvider(this).get(MeetingViewModel::class.java)
        val userName = sessionUtility?.getUserJsonString("fname") ?: ""
        // This factory builds the ChatViewModel below. chatToken!! throws if CHAT_TOKEN was
        // missing.
        val factory = LiveClassViewModelFactory(
            mItemId = itemId,
            userName = userName,
            token = chatToken!!,
            adminId = adminId,
            userId = ApplicationLevel.getInstance().userId ?: "",
            enabled = userBlockedForChat,
            application = application
        )
        chatViewModel = ViewModelProvider(this, factory).get(ChatViewModel::class.java)

        val factory1 = PrivateChatViewModelFactory(
            itemId,
            ApplicationLevel.getInstance().userId ?: "",
            sessionUtility?.getUserJsonString("fname") ?: "",
            chatToken!!, adminId
        )
        privateChatViewModel = ViewModelProvider(this, factory1).get(PrivateChatViewModel::class.java)

        // Pushes the launch limits and chat flags into the view models. Later socket events such
        // as CHAT_DISABLED or PRIVATE_CHAT_ENABLED override these values.
        if (!restoring || dyteLiveClassViewModel.isLive.value == false) {
            privateChatViewModel.setPageSize(privateChatMessageLimit)
            chatViewModel.setMessageLimit(groupChatMessageLimit)
            chatViewModel.setVisible(chatEnabled)
            privateChatViewModel.setEnabled(privateChatEnabled)
            chatViewModel.setAdmin(userBlockedForChat)
        }

        // Shows the loader before start, so the container is not empty until the first state
        // arrives.
        showLoading()
        viewModel.start()
        observeViewModels()
    }

    /**
     * Builds the client with all four feature toggles off. It creates the shared config map and
     * the plugin id used by both plugin listeners, and registers the self, room, plugin and stage
     * listeners.
     */
    private fun initMeetingClient(authToken: String) {
        val authTokenOptions = MeetingInfo(authToken, true, true)

        dyteMeeting =
            UiKitBuilder.build(
                UiKitInfo(
                    this,
                    authTokenOptions,
                    UiKitConfig(
                        FeatureConfig(
                            FeatureToggle(false),
                            FeatureToggle(false),
                            FeatureToggle(false),
                            FeatureToggle(false)
                        )
                    )
                )
            ).meeting

        // Both plugin listeners send config only to the plugin whose id equals this value.
        val pluginId = "ae79b269-24ca-4f8a-8112-f96084c8c19a"
        // Mutable state shared by ConfigEventListener, which writes it, and PluginEventListener,
        // which reads darkMode from it.
        val map: HashMap<String, Any> = hashMapOf(
            "eventName" to "config",
            "darkMode" to true
        )

        val configListener = ConfigEventListener(this, map, pluginId)
        // Ignores the argument and reads the local user's current stage status. Chat is enabled
        // only while the user is ON_STAGE.
        val stageListener = object : StageEventsListener {
            override fun onStageStatusUpdated(stageStatus: StageStatus) {
                super.onStageStatusUpdated(stageStatus)
                val isAllowed = dyteMeeting?.localUser?.stageStatus == StageStatus.ON_STAGE
                dyteLiveClassViewModel.setChatEnabled(isAllowed)
            }
        }
        val pluginListener = PluginEventListener(this, pluginId, map)
        dyteMeeting?.addSelfEventsListener(configListener)
        dyteMeeting?.addRoomEventsListener(roomEventListener)
        dyteMeeting?.addPluginMessageListener(pluginListener)
        dyteMeeting?.addStageEventsListener(stageListener)
    }

    private fun schedulerTransformer() = CompletableTransformer { upstream -> applySchedulers(upstream) }

    /**
     * Subscribes on the io scheduler, delivers results on the main thread and unsubscribes on a
     * new thread. Used for poll-answer sends.
     */
    private fun applySchedulers(upstream: Completable) = upstream
        .unsubscribeOn(Schedulers.newThread())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * The result is set before leave, so it holds whether leave succeeds or fails. Both callbacks
     * finish the activity.
     */
    fun exitWithResult() {
        setResult(RESULT_OK)
        viewModel.meeting.leave({
            finish()
        }, {
            finish()
        })
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }

    /**
     * The socket URL is MICRO_URL plus "campaign/public/ws" with userId, liveClassId=itemId,
     * role=PARTICIPANT and type=courseAssetType as query parameters, and the auth header comes
     * from ApplicationLevel. It subscribes to one public topic for the item and one queue for this
     * user in the item. Handlers run on the main thread because they touch view models and may
     * call finish.
     */
    private fun connectWebSocket() {
        val level = ApplicationLevel
            .getInstance()

        val jsHeaders = ArrayList<StompHeader>()
        jsHeaders.add(StompHeader("authorization", level.authToken))

        stompClient = Stomp.over(
            Stomp.ConnectionProvider.OKHTTP,
            AppConfig.getApiUrl("MICRO_URL") + "campaign/public/ws?userId=" + level.userId + "&liveClassId=" + itemId + "&role=PARTICIPANT&type=" + courseAssetType
        )

        // Client and server heartbeats are both set to 1000 ms.
        stompClient?.withClientHeartbeat(1000)?.withServerHeartbeat(1000)

        stompClient?.connect(jsHeaders)
        // Must run before the adds below: it disposes earlier subscriptions and creates the
        // CompositeDisposable they use with !!.
        resetDisposables()
        compositeDisposable!!.add(
            stompClient!!.topic("/topic/public." + itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ handlePublicTopicEvent(it) }) { logTopicError(it) }
        )

        // The queue address combines itemId and the user id, so only this user's messages arrive
        // here.
        compositeDisposable!!.add(
            stompClient?.topic("/queue/liveclass." + itemId + ".user." + level.userId)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({
                    handleLiveClassEvent(it)
                }) { logUserTopicError(it) }!!
        )
    }

    private fun logTopicError(e: Throwable) {
        Log.e("TAG", "Error on subscribe topic", e)
    }

    private fun logUserTopicError(e: Throwable) {
        Log.e("TAG", "Error on subscribe topic", e)
    }

    /**
     * Reads the "event" field from the JSON payload, and JSONObject throws if it is missing.
     * Depending on the event, it then parses the payload with Gson into the matching model and
     * updates the view models.
     */
    private fun handleLiveClassEvent(topicMessageToClient: StompMessage) {
        val eventType = JSONObject(topicMessageToClient.payload)["event"]
        val userId = ApplicationLevel.getInstance().userId

        if (eventType == LiveEvent.EVENT_STATUS.label) {
            val code = JSONObject(topicMessageToClient.payload).optInt("code", 0)
            val eventResponse =
                JSONObject(topicMessageToClient.payload).optJSONObject("data")?.optString("event")

            // Only a status reply with code 400 whose data.event is POLL_ANSWER is handled. Its
            // data is converted to stats and shown, and the answer is marked submitted two seconds
            // later. Any other code is ignored.
            if (code == 400 && eventResponse == LiveEvent.POLL_ANSWER.label) {
                val responseJson = Gson().fromJson(
                    topicMessageToClient.payload.toString(),
                    PollAnswerResponse::class.java
                )

                val pollAnswerStatsData = responseJson.data?.toPollAnswerStats()

                if (pollAnswerStatsData != null) {
                    dyteLiveClassViewModel.setPollStats(pollAnswerStatsData)
                    // Stats are set before checkPollTimeUp runs, and the PollTimer then marks the
                    // answer submitted after 2000 ms.
                    dyteLiveClassViewModel.checkPollTimeUp()
                    PollTimer(2000, 1000).start()
                }

            }
        } else if (eventType == LiveEvent.USER_BLOCKED.label) {
            // Applies the block to the current user. userId!! throws if ApplicationLevel has no
            // user id.
            chatViewModel.setAdmin(true)
            chatViewModel.blockUser(userId!!)
        } else if (eventType == LiveEvent.POLL_CREATE.label) {
            // Clears the previous poll state before the new PollDetail is shown.
            dyteLiveClassViewModel.resetPoll()
            val gson = Gson()
            val pollDetail = gson.fromJson(topicMessageToClient.payload, PollDetail::class.java)
            dyteLiveClassViewModel.showPoll(pollDetail)
        } else if (eventType == LiveEvent.USER_UNBLOCKED.label) {
            // Reverses USER_BLOCKED for the current user, with the same non-null user-id
            // requirement.
            chatViewModel.setAdmin(false)
            chatViewModel.unblockUser(userId!!)
        } else if (eventType == LiveEvent.POLL_ANSWER.label) {
            val gson = Gson()
            val pollAnswerStatsData =
                gson.fromJson(topicMessageToClient.payload, PollAnswerStats::class.java)
            dyteLiveClassViewModel.setPollStats(pollAnswerStatsData)
            dyteLiveClassViewModel.checkPollTimeUp()
            PollTimer(2000, 1000).start()
        } else if (eventType == LiveEvent.LIVE_CLASS_LEADERBOARD.label) {
            val data = Gson().fromJson(topicMessageToClient.payload, LeaderBoardDetail::class.java)
            dyteLiveClassViewModel.setLeaderBoard(data)
        }
    }

    /**
     * Handles class-wide events: class end, chat and private-chat switches, leaderboards and the
     * poll lifecycle. Every payload is also parsed as BlockChatModel first, so a payload Gson
     * cannot read as that model throws before any branch runs.
     */
    private fun handlePublicTopicEvent(topicMessageToClient: StompMessage) {
        val eventType = JSONObject(topicMessageToClient.payload)["event"]
        val blockChatModel = Gson().fromJson(topicMessageToClient.payload, BlockChatModel::class.java)

        val userId = blockChatModel.userId
        val currentUserId = ApplicationLevel.getInstance().userId

        if (eventType == LiveEvent.CLASS_ENDED.label) {
            // Ends with RESULT_CANCELED and calls finish without leaving the meeting, unlike
            // exitWithResult, which uses RESULT_OK.
            setResult(RESULT_CANCELED)
            finish()
        } else if (eventType == LiveEvent.CHAT_ENABLED.label) {
            Gson().fromJson(topicMessageToClient.payload, WebinarChatModel::class.java)
            // Only the boolean matters here. The switch overrides the CHAT_ENABLED launch extra.
            chatViewModel.setVisible(true)
        } else if (eventType == LiveEvent.CHAT_DISABLED.label) {
            Gson().fromJson(topicMessageToClient.payload, WebinarChatModel::class.java)
            chatViewModel.setVisible(false)
        } else if (eventType == LiveEvent.PRIVATE_CHAT_ENABLED.label) {
            Gson().fromJson(topicMessageToClient.payload, WebinarChatModel::class.java)
            // Same pattern for private chat, overriding PRIVATE_CHAT_ENABLED from the intent.
            privateChatViewModel.setEnabled(true)
        } else if (eventType == LiveEvent.PRIVATE_CHAT_DISABLED.label) {
            Gson().fromJson(topicMessageToClient.payload, WebinarChatModel::class.java)
            privateChatViewModel.setEnabled(false)
        } else if (eventType == LiveEvent.POLL_LEADERBOARD.label) {
            val data = Gson().fromJson(topicMessageToClient.payload, LeaderBoardDetail::class.java)
            dyteLiveClassViewModel.setLeaderBoard(data)
        } else if (eventType == LiveEvent.LIVE_CLASS_LEADERBOARD.label) {
            val data = Gson().fromJson(topicMessageToClient.payload, LeaderBoardDetail::class.java)
            dyteLiveClassViewModel.setLeaderBoard(data)
        } else if (eventType == LiveEvent.POLL_CREATE.label) {
            dyteLiveClassViewModel.resetPoll()
            val gson = Gson()
            val pollDetail = gson.fromJson(topicMessageToClient.payload, PollDetail::class.java)
            dyteLiveClassViewModel.showPoll(pollDetail)
        } else if (eventType == LiveEvent.POLL_END.label) {
            // Handled only while the poll is still open and a poll detail exists.
            // pollClosed.value!! throws if that LiveData has no value yet. For example, a POLL_END
            // arriving after the user's poll already closed is ignored.
            if (dyteLiveClassViewModel.pollClosed.value!! == false) {
                dyteLiveClassViewModel.pollDetail.value?.let {
                    // Sets the end time to now before showing the final stats and starting the
                    // two-second PollTimer.
                    dyteLiveClassViewModel.updatePollEndTime(System.currentTimeMillis())
                    val gson = Gson()
                    val pollAnswerStatsData =
                        gson.fromJson(topicMessageToClient.payload, PollAnswerStats::class.java)
                    dyteLiveClassViewModel.setPollStats(pollAnswerStatsData)
                    dyteLiveClassViewModel.checkPollTimeUp()
                    PollTimer(2000, 1000).start()
                }
            }
        } else if (eventType == LiveEvent.POLL_ADD_TIME.label) {
            val data = Gson().fromJson(topicMessageToClient.payload, PollAddTime::class.java)
            // Replaces the poll end time with endEpoch from the payload, so an extension takes
            // effect at once.
            dyteLiveClassViewModel.updatePollEndTime(data.endEpoch)
        }
    }

    /**
     * Wires the state, notices, loading and pollClosed streams to the UI, and registers the back
     * callback. Notices are collected in lifecycleScope with collectLatest and shown over the
     * container.
     */
    private fun observeViewModels() {
        viewModel.state.observe(this) { state ->
            handleViewState(state)
        }

        lifecycleScope.launch {
            viewModel.notices.collectLatest { message ->
                ContainerMessageHelper.show(
                    this@DyteMeetingActivity,
                    container,
                    message
                )
            }
        }

        viewModel.loading.observe(this) { visible ->
            updateProgressVisibility(visible)
        }

        // Each value of pollClosed is passed on, and submitPollAnswer sends only when it is true.
        dyteLiveClassViewModel.pollClosed.observe(this) { pollclose ->
            submitPollAnswer(pollclose)
        }

        onBackPressedDispatcher.addCallback(backPressCallback)
    }

    /**
     * Maps meeting states to screens. Both webinar states record liveness in the live-class view
     * model and show the webinar fragment, and unhandled states are only logged.
     */
    private fun handleViewState(state: State) {
        when (state) {
            is State.Error -> {
                showError(state.exception)
            }

            State.Loading -> {
                showLoading()
            }

            State.GroupCall -> {
                showDefaultFragment()
            }

            State.LeaveRequested -> {
                // Leaves without setting a result, unlike exitWithResult, and finishes on success
                // or failure.
                viewModel.meeting.leave({
                    finish()
                }, {
                    finish()
                })
            }

            State.Ended -> {
                finish()
            }

            State.WebinarNotLive -> {
                dyteLiveClassViewModel.setLive(false)
                showWebinarFragment()
            }

            State.WebinarLive -> {
                dyteLiveClassViewModel.setLive(true)
                showWebinarFragment()
            }

            else -> LogUtil.logWarning(
                "DyteMeetingActivity::onCreate::cant process state",
                state::class.java.simpleName
            )
        }
    }

    private fun updateProgressVisibility(visible: Boolean) {
        meetingRoomProgressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Builds the answer from the current poll id, the current time and the selected answers.
     * pollDetail.value!! requires a poll to be present.
     */
    private fun submitPollAnswer(close: Boolean) {
        if (close) {
            val answersList = dyteLiveClassViewModel.selectedAnswers
            val msg = PollAnswer(
                (dyteLiveClassViewModel.pollDetail.value!!.id),
                (System.currentTimeMillis()),
                answersList
            )
            sendPollAnswer(msg)
        }
    }

    /**
     * Serializes the answer with Gson and sends it to "/app/poll.answer". It relies on
     * connectWebSocket having set stompClient and compositeDisposable, and both are used with !!.
     */
    private fun sendPollAnswer(msg: PollAnswer) {
        val message: String = Gson().toJson(msg).toString()
        compositeDisposable!!.add(
            stompClient!!.send("/app/poll.answer", message)
                .compose(schedulerTransformer())
                .subscribe({ onEchoSent() }) { onEchoError(it) }
        )
    }

    private fun onEchoSent() {
        Log.d("TAG", "STOMP echo send successfully")
    }

    private fun onEchoError(e: Throwable) {
        Log.e("TAG", "Error send STOMP echo", e)
    }

    /**
     * Replaces whatever the container shows with an error view whose callback finishes the
     * activity.
     */
    private fun showError(e: Exception) {
        LogUtil.logWarning("DyteMeetingActivity::", "showError::")
        val dyteErrorView = DyteErrorView(this)
        container.removeAllViews()
        container.addView(dyteErrorView)
        dyteErrorView.showError(e) {
            finish()
        }
    }

    /**
     * The dialog is 90% of the width in portrait and 60% otherwise, and the ratio is applied after
     * show.
     */
    private fun showBottomSheet() {
        val dialog = MeetingBottomSheet(this, viewModel.meeting, UiKitBuilder.getInstance().designTokens)
        dialog.show()
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            dialog.setDialogWidthRatio(0.9f)
        } else {
            dialog.setDialogWidthRatio(0.6f)
        }
    }

    /**
     * Disposing cancels all current subscriptions. A new CompositeDisposable is needed because
     * RxJava disposes anything added to one that is already disposed.
     */
    private fun resetDisposables() {
        compositeDisposable?.dispose();
        compositeDisposable = CompositeDisposable()
    }

    private fun showLoading() {
        LogUtil.logWarning("DyteMeetingActivity::", "showLoading::")
        val dyteLoaderView = DyteLoaderView(this)
        container.removeAllViews()
        container.addView(dyteLoaderView)
    }

    /**
     * Returns early when the last fragment is already DefaultMeetingFragment, so repeated
     * GroupCall states do not recreate it. Otherwise it replaces the container content.
     */
    private fun showDefaultFragment() {
        val fragments = supportFragmentManager.fragments
        val fragment = fragments.lastOrNull()
        if (fragment is DefaultMeetingFragment) return
        container.removeAllViews()
        supportFragmentManager.beginTransaction().replace(R.id.clContainer, DefaultMeetingFragment()).commit()
    }

    /**
     * Picks the fragment by orientation at call time: DyteWebinarFragment in portrait and
     * ActiveSpeakerWebinarFragment otherwise. The fragment is added, not replaced, after the
     * loader or error view is cleared.
     */
    private fun showWebinarFragment() {
        LogUtil.logWarning("DyteMeetingActivity::", "showWebinarFragment::")

        container.removeAllViews()
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            LogUtil.logWarning("DyteMeetingActivity::", "showWebinarFragment::dyte")
            supportFragmentManager.beginTransaction().add(R.id.clContainer, DyteWebinarFragment()).commit()
        } else {
            LogUtil.logWarning("DyteMeetingActivity::", "showWebinarFragment::activespeaker")
            supportFragmentManager.beginTransaction().add(R.id.clContainer, ActiveSpeakerWebinarFragment()).commit()
        }
    }

    /**
     * Called on the UI thread from the timer task.
     */
    fun setLastTickTime(time: Long) {
        this.lastTickTime = time
    }

    /**
     * The first report comes 60 s after start and then every 60 s. A new Timer is created each
     * time because a cancelled java.util.Timer cannot schedule again.
     */
    fun startUsageTimer() {
        if (timerRunning) return
        usageTimer = Timer()
        lastTickTime = System.currentTimeMillis()
        timerRunning = true
        // Must run before schedule. A TimerTask can be scheduled only once, so every start needs a
        // new task.
        createUsageTask()
        usageTimer?.schedule(usageTask, 60000, 60000)
    }

    /**
     * run executes on the Timer's thread. It moves lastTickTime to now on the UI thread and
     * reports a fixed 60 seconds for courseId and itemId.
     */
    fun createUsageTask() {
        usageTask = object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    setLastTickTime(System.currentTimeMillis())
                }
                dyteLiveClassViewModel.updateWatchTime(courseId, itemId, 60)

            }
        }
    }

    /**
     * Reports whole seconds since the last tick, truncated. For example, a last tick at 120 s and
     * a stop at 165.7 s give (45700 / 1000).toInt() = 45. Does nothing before the room is joined
     * or while the timer is already stopped.
     */
    fun stopUsageTimer() {
        if (joined && timerRunning) {
            val timeDiff =
                ((System.currentTimeMillis() - lastTickTime) / 1000).toInt()
            dyteLiveClassViewModel.updateWatchTime(courseId, itemId, timeDiff)
            usageTimer?.cancel()
            timerRunning = false;
        }
    }

    /**
     * On each ACTION_DOWN, hides the keyboard for the focused view and clears its focus. The event
     * is then dispatched unchanged.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view != null) hideKeyboard(view)
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Reapplies immersive mode each time the window regains focus while the device is not in
        // portrait.
        if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT && hasFocus) {
            hideSystemUi()
        }
        super.onWindowFocusChanged(hasFocus)
    }

    fun hideSystemUi() {
        // Hides the status and navigation bars and lays the content out behind them. The sticky
        // immersive flag lets a swipe show the bars briefly before they hide again.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * In either webinar state, back opens the meeting bottom sheet. In every other state,
     * including GroupCall, it leaves with RESULT_OK.
     */
    fun handleBackPress() {
        val state = viewModel.state.value
        when {
            state is State.WebinarNotLive -> {
                showBottomSheet()
            }

            state is State.WebinarLive -> {
                showBottomSheet()
            }

            state is State.GroupCall -> {
                exitWithResult()
            }

            else -> {
                exitWithResult()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // stopUsageTimer is a no-op here if onStop already stopped the timer. Disposing the
        // subscriptions and then disconnecting ends socket handling.
        stopUsageTimer()
        compositeDisposable?.dispose()
        stompClient?.disconnect()
    }

    override fun onStart() {
        super.onStart()
        // Before the room is joined nothing happens here, because onRoomJoined starts the timer
        // itself.
        if (joined && !timerRunning) {
            startUsageTimer()
        }
    }

    override fun onStop() {
        super.onStop()
        // Reports the partial interval and stops counting while the activity is not visible.
        stopUsageTimer()
    }
}
