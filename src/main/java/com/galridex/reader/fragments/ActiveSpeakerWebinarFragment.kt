/*
 * Runs the participant screen of a webinar-style meeting. It wires control-bar buttons, chat and
 * poll panels, a leaderboard overlay and a user watermark to a shared MeetingClient and three
 * activity-scoped view models. onViewCreated works in a fixed order: it reads preferences and view
 * models first, because bindViews reads chatEnabled and LiveClassViewModel2.isLive. It then binds
 * views, design tokens and the meeting, builds the watermark text and starts the LiveData
 * observers last. Meeting listeners added in bindMeeting drive the unread badges and are removed
 * in onDestroyView. The watermark is either a static Compose overlay or a floating TextView that a
 * Timer shows at random spots between onStart and onStop.
 */
package com.galridex.reader.fragments

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.chat.Watermark
import app.chat.LeaderBoardDialog
import app.chat2.ChatViewModel
import app.chat2.PrivateChatViewModel
import app.chat2.LeaderBoardViewModel
import app.chat2.LiveClassViewModel2
import com.galridex.reader.activity.DyteMeetingActivity
import com.galridex.reader.dyteViews.MeetingView
import com.galridex.reader.dyteViews.NotifyingControlBarButton
import com.galridex.reader.models.LeaderBoardDetail
import com.galridex.reader.models.PollDetail
import com.galridex.reader.models.UserSession
import com.galridex.reader.utility.hideKeyboard
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.widget.RaiseHandButton
import listeners.ChatEventsListener
import listeners.PollEventsListener
import listeners.StageEventsListener
import meeting.MeetingClient
import meetingmodels.MeetingChatMessage
import meetingmodels.MeetingPoll
import meetingmodels.SelfParticipant
import dyte.io.uikit.view.DyteMeetingTitleView
import dyte.io.uikit.view.controlbarbuttons.DyteControlBarButton
import dyte.io.uikit.view.controlbars.DyteControlBarView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import resources.DrawableRes
import resources.IdRes
import resources.LayoutRes
import resources.StringRes
import sheets.JoinStageDialog
import sheets.SettingsSheet
import stage.StageStatus
import uikitsetup.DesignTokens
import uikitsetup.UiKitBuilder
import java.util.Random
import java.util.Timer
import java.util.TimerTask

/**
 * The host activity must contain a ConstraintLayout with id cl_meeting, because bindViews
 * dereferences it with !! and the floating watermark is added to it.
 */
class ActiveSpeakerWebinarFragment : Fragment() {

    companion object {
        /**
         * Takes the meeting from the UiKitBuilder singleton, so this fragment works on the same
         * client instance the builder hands to any other caller.
         */
        private fun createDyteMeeting(): MeetingClient {
            return UiKitBuilder.getInstance().meeting
        }
    }

    /**
     * Only the ACCEPTED_TO_JOIN_STAGE status gets extra handling: it opens the same
     * JoinStageDialog that the raise-hand button opens; every other status only reaches the
     * default implementation.
     */
    private val stageListener = object : StageEventsListener {
        override fun onStageStatusUpdated(stageStatus: StageStatus) {
            super.onStageStatusUpdated(stageStatus)
            if (stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE) {
                showDeviceSettings()
            }
        }
    }
    private val chatListener = object : ChatEventsListener {
        // Number of messages present the last time the chat panel was open
        private var lastSeenMessageCount = 0
        // The badge shows messages that arrived since the panel was last open, e.g.
        // lastSeenMessageCount 3 and 8 messages gives a badge of 5; while the panel is open the
        // count is only recorded, not shown.
        override fun onChatUpdates(messages: List<MeetingChatMessage>) {
            super.onChatUpdates(messages)
            if (!meetingView.chatPanelOpen) {
                val count = messages.size - lastSeenMessageCount
                chatToggleButton.setNotificationCount(count)
            } else {
                lastSeenMessageCount = messages.size
            }
        }
    }
    private val pollListener = object : PollEventsListener {
        // Starts at zero, so until the polls panel has been seen open, the badge counts every poll
        // in the list.
        private var lastSeenPollCount = 0
        // Same rule as the chat badge: with 2 polls seen and 5 in the list the badge reads 3; the
        // counter moves forward only on updates that arrive while the panel is open.
        override fun onPollUpdates(pollMessages: List<MeetingPoll>) {
            super.onPollUpdates(pollMessages)
            if (!meetingView.pollsPanelOpen) {
                val count = pollMessages.size - lastSeenPollCount
                pollsToggleButton.setNotificationCount(count)
            } else {
                lastSeenPollCount = pollMessages.size
            }

        }

    }
    /**
     * Resolved on first use, which is bindMeeting during onViewCreated unless a click or
     * onDestroyView reaches it earlier.
     */
    private val dyteMeeting: MeetingClient by lazy { createDyteMeeting() }
    private lateinit var meetingTitleView: DyteMeetingTitleView
    private lateinit var controlBarView: DyteControlBarView
    private lateinit var chatToggleButton: NotifyingControlBarButton
    private lateinit var customGroupChatToggleButton: ImageView
    private lateinit var customPrivateChatToggleButton: ImageView
    private lateinit var videoToggleButton: ImageView
    private lateinit var audioToggleButton: ImageView
    private lateinit var leaveMeetingButton: ImageView
    private lateinit var clInteractiveMeetingControlButton: ConstraintLayout
    private lateinit var pollsToggleButton: NotifyingControlBarButton
    private lateinit var raiseHandButton: RaiseHandButton
    private lateinit var settingsButton: DyteControlBarButton
    private lateinit var meetingView: MeetingView
    private lateinit var waterMarkTextView: TextView
    private lateinit var viewModel: LiveClassViewModel2
    private lateinit var staticWatermarkBackground: ComposeView
    private lateinit var leaderBoardDialog: ComposeView
    private lateinit var privateChatMsgCount: TextView
    private lateinit var customChatMessageCount: TextView
    private lateinit var clMain: ConstraintLayout
    private lateinit var clCustomChatControlBar: ConstraintLayout
    private lateinit var transparentView: View

    private lateinit var leaderBoardViewModel: LeaderBoardViewModel
    private lateinit var mPrefs: SessionUtility
    /**
     * How long, in milliseconds, each floating watermark stays visible before hideWatermark runs;
     * defaults to 10000.
     */
    private var watermarkDelayMs = 0
    /**
     * Period in milliseconds between floating watermark appearances; when configured, it already
     * includes watermarkDelayMs.
     */
    private var watermarkIntervalMs = 0
    private var watermarkTimer: Timer? = null
    /**
     * Recreated in each onStart that schedules, because a TimerTask cannot be scheduled on a
     * second Timer once its first Timer is cancelled.
     */
    private lateinit var watermarkTask: TimerTask
    /**
     * Stops onStart from scheduling a second Timer while one is active; onStop clears it.
     */
    private var watermarkScheduled: Boolean = false
    private var showStaticWatermark: Boolean = false
    private var chatEnabled: Boolean = false

    private lateinit var chatViewModel: ChatViewModel
    private lateinit var privateChatViewModel: PrivateChatViewModel

    private var raiseHandHidden = false
    /**
     * True from the moment a video toggle starts until 300 ms after it finishes; taps during that
     * window are ignored.
     */
    private var videoTogglePending = false

    /**
     * Must run after bindViews, because each observer writes to bound views; a LiveData that
     * already holds a value delivers it as soon as the owner is started.
     */
    private fun observeViewModels() {
        viewModel.pollStarted.observe(viewLifecycleOwner, Observer<Boolean> {
            onRaiseHandAccepted(it)
        })
        viewModel.liveSessionOpen.observe(viewLifecycleOwner, Observer<Boolean> {
            updateAudioIcon(it)
        })
        viewModel.flagged.observe(viewLifecycleOwner, Observer<Boolean> {
            updateVideoIcon(it)
        })
        viewModel.pollDetail.observe(viewLifecycleOwner, Observer { pollDetail ->
            onPollReceived(pollDetail)
        })
        viewModel.leaderBoard.observe(viewLifecycleOwner, Observer<LeaderBoardDetail?> { leaderBoardDetail ->
            onLeaderboardReceived(leaderBoardDetail)
        })
        privateChatViewModel.unreadCount.observe(this, Observer<Int> { unreadMessages ->
            updatePrivateChatBadge(unreadMessages)
        })
        chatViewModel.unreadCount.observe(viewLifecycleOwner, Observer<Int> { unreadMessages ->
            updateCustomChatBadge(unreadMessages)
        })
        viewModel.isLive.observe(viewLifecycleOwner, Observer<Boolean> {
            hideRaiseHandButton(it)
        })
        viewModel.chatEnabled.observe(viewLifecycleOwner, Observer<Boolean> {
            updateInteractiveControls(it)
        })
    }

    /**
     * Fed by pollStarted: a true value resets the poll in LiveClassViewModel2 and closes the polls
     * panel if it is open; false changes nothing.
     */
    private fun onRaiseHandAccepted(accepted: Boolean) {
        if (accepted) {
            viewModel.resetPoll()
            if (meetingView.pollsPanelOpen) {
                togglePollsPanel()
            }
        }
    }

    /**
     * Fed by isLive; it only ever hides the button, and the raiseHandHidden flag it sets makes
     * togglePollsPanel open the live-class polls panel from then on.
     */
    private fun hideRaiseHandButton(isLive: Boolean?) {
        if (isLive == true) {
            raiseHandButton.visibility = View.GONE
            raiseHandHidden = true
        }
    }

    /**
     * A null value leaves the current visibility untouched, so the state set in bindViews stays
     * until a real value arrives.
     */
    private fun updateInteractiveControls(isEnabled: Boolean?) {
        if (isEnabled != null)
            clInteractiveMeetingControlButton.visibility = if (isEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Fed by liveSessionOpen, not by the local participant's audio state; the latter only sets the
     * icon once in bindViews.
     */
    private fun updateAudioIcon(accepted: Boolean) {
        val imageResource = if (accepted) DrawableRes.ic_meeting_mic_on else DrawableRes.ic_meeting_mic_off
        val imageDrawable = ContextCompat.getDrawable(requireContext(), imageResource)
        audioToggleButton.setImageDrawable(imageDrawable)
    }

    /**
     * Fed by the flagged LiveData; the local video state only sets the icon once in bindViews.
     */
    private fun updateVideoIcon(accepted: Boolean) {
        val imageResource = if (accepted) DrawableRes.ic_meeting_video_on else DrawableRes.ic_meeting_video_off
        val imageDrawable = ContextCompat.getDrawable(requireContext(), imageResource)
        videoToggleButton.setImageDrawable(imageDrawable)
    }

    /**
     * A non-null poll always opens the polls panel with isReceivedPollDetail set; a null value,
     * e.g. after a reset, is ignored.
     */
    private fun onPollReceived(pollDetail: PollDetail?) {
        if (pollDetail != null) {
            togglePollsPanel(true)
        }
    }

    /**
     * Shown only when the user list has entries; the transparent overlay is made visible alongside
     * it so that a touch outside the dialog can dismiss both.
     */
    private fun onLeaderboardReceived(leaderBoardDetail: LeaderBoardDetail?) {
        if (leaderBoardDetail != null && !leaderBoardDetail.leaderBoardUsers.isNullOrEmpty()) {
            showLeaderboard(leaderBoardDetail.leaderBoardUsers)
            transparentView.visibility = View.VISIBLE
        }
    }

    private fun updatePrivateChatBadge(unreadMessages: Int?) {
        if (unreadMessages != null && unreadMessages > 0) {
            // Capped at the private chat page size minus one, e.g. page size 20: 18 unread shows
            // "18", while 19 or more shows "19+".
            val msgCount = if (unreadMessages.toLong() >= (privateChatViewModel.pageSizeFlow.value.toLong() - 1)) {
                "${(privateChatViewModel.pageSizeFlow.value.toLong() - 1)}+"
            } else {
                "$unreadMessages"
            }
            privateChatMsgCount.text = msgCount
            privateChatMsgCount.visibility = View.VISIBLE
        } else {
            privateChatMsgCount.visibility = View.GONE
        }
    }

    private fun updateCustomChatBadge(unreadMessages: Int?) {
        if (unreadMessages != null && unreadMessages > 0) {
            // Capped with a strict comparison against messageLimit minus one, e.g. limit 20: 19
            // unread shows "19", while 20 or more shows "19+".
            val msgCount = if (unreadMessages.toLong() > (chatViewModel.messageLimit.value.toLong() - 1)) {
                "${(chatViewModel.messageLimit.value.toLong() - 1)}+"
            } else {
                "$unreadMessages"
            }
            customChatMessageCount.text = msgCount
            customChatMessageCount.visibility = View.VISIBLE
        } else {
            // Zero, negative or null counts hide the badge instead of showing "0".
            customChatMessageCount.visibility = View.GONE
        }
    }

    /**
     * Passed to RaiseHandButton.setJoinStageClickListener; it opens the same device dialog as the
     * stage acceptance.
     */
    private var raiseHandClickListener: () -> Unit = {
        showDeviceSettings()
    }
    private var chatToggleClickListener = View.OnClickListener {
        toggleChatPanel()
    }
    /**
     * The custom group chat button opens the same panel as the native chat toggle, with
     * isPrivateChat left false.
     */
    private var customGroupChatToggleListener = View.OnClickListener {
        toggleChatPanel()
    }
    /**
     * Opens the chat panel in private mode by passing true.
     */
    private var customPrivateChatToggleListener = View.OnClickListener {
        toggleChatPanel(true)
    }
    private var pollsToggleClickListener = View.OnClickListener {
        togglePollsPanel()
    }

    // Hides the leaderboard when the user touches outside of it
    private var dismissLeaderboardListener = View.OnTouchListener { view, motionEvent ->
        val dialogRect = Rect()
        // The global visible rect and the event's raw coordinates are both in screen space, so
        // they can be compared directly.
        leaderBoardDialog.getGlobalVisibleRect(dialogRect)
        if (!dialogRect.contains(motionEvent.rawX.toInt(), motionEvent.rawY.toInt())) {
            leaderBoardDialog.visibility = View.GONE
            view.visibility = View.GONE
        }
        // Returning false leaves the touch unconsumed, so it still reaches the listener's own view
        // after the dialog is hidden.
        return@OnTouchListener false
    }

    private var settingsToggleClickListener = View.OnClickListener {
        Log.d("ActiveSpeakerFragment","SettingsButtonClicked")
        openSettings()
    }
    private var videoToggleClickListener = View.OnClickListener {
        // With no local user yet, the tap does nothing.
        val selfParticipant = dyteMeeting.localUser
        if (selfParticipant != null) {
            toggleParticipantVideo(selfParticipant)
        }
    }
    private var audioToggleClickListener = View.OnClickListener {
        val selfParticipant = dyteMeeting.localUser
        if (selfParticipant != null) {
            toggleParticipantAudio(selfParticipant)
        }
    }
    private var leaveMeetingClickListener = View.OnClickListener {
        // Outside DyteMeetingActivity the leave button does nothing.
        if (activity is DyteMeetingActivity) {
            (activity as DyteMeetingActivity).exitWithResult()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_active_speaker_webinar, container, false)
    }

    /**
     * Reads isLive.value with !!, so isLive must hold a value before any chat toggle.
     */
    private fun toggleChatPanel(isPrivateChat: Boolean = false) {
        Log.d("ActiveSpeakerFragment","ChatToggleButtonClicked")

        hideKeyboard(requireActivity())
        // The panel gets the preference-based chatEnabled flag, not the chatEnabled LiveData.
        meetingView.toggleChatPanel(childFragmentManager, isPrivateChat,chatEnabled,viewModel.isLive.value!!)
        // Reset the count after opening Chat panel once
        chatToggleButton.setNotificationCount(0)
    }

    private fun togglePollsPanel(isReceivedPollDetail: Boolean = false) {
        Log.d("ActiveSpeakerFragment","PollsToggleButtonClicked")
        hideKeyboard(requireActivity())
        // Once the raise-hand button has been hidden because the class went live, polls go to the
        // live-class panel instead of the regular one.
        if (raiseHandHidden) {
            meetingView.toggleLiveClassPollsPanel(childFragmentManager)
        } else {
            meetingView.togglePollsPanel(childFragmentManager, isReceivedPollDetail)
        }
        // Reset the count after opening Poll panel once
        pollsToggleButton.setNotificationCount(0)
    }

    override fun onDestroyView() {
        // Undoes the three registrations from bindMeeting; the shared client outlives this view,
        // so without this its callbacks would keep touching the views and buttons bound to it.
        dyteMeeting.removeStageEventsListener(stageListener)
        dyteMeeting.removeChatEventsListener(chatListener)
        dyteMeeting.removePollEventsListener(pollListener)
        super.onDestroyView()
    }

    private fun bindTitleView(view: View) {
        meetingTitleView = view.findViewById(IdRes.meeting_title_view)
    }

    private fun bindViews(view: View) {
        // Looked up on the activity, not the fragment view, so the floating watermark can overlay
        // the whole meeting layout.
        clMain = (activity?.findViewById(IdRes.cl_meeting) as ConstraintLayout?)!!
        clInteractiveMeetingControlButton = view.findViewById(IdRes.cl_custom_button)
        clCustomChatControlBar = view.findViewById(IdRes.custom_meeting_controls)
        controlBarView = view.findViewById(IdRes.meeting_controls)
        chatToggleButton = view.findViewById(IdRes.button_chat_toggle)
        privateChatMsgCount = view.findViewById(IdRes.private_chat_message_count)
        customChatMessageCount = view.findViewById(IdRes.custom_chat_message_count)
        customGroupChatToggleButton = view.findViewById(IdRes.button_custom_chat_toggle)
        customPrivateChatToggleButton = view.findViewById(IdRes.button_private_chat)
        pollsToggleButton = view.findViewById(IdRes.button_polls_toggle)
        // In a non-live session with chat enabled, the custom chat bar replaces the native chat
        // and polls buttons, and pollsToggleButton is pointed at the alternate polls button.
        if (chatEnabled) {
            if (!viewModel.isLive.value!!) {
                clCustomChatControlBar.visibility = View.VISIBLE
                pollsToggleButton.visibility = View.GONE
                chatToggleButton.visibility = View.GONE
                // From here on, badge updates and the click listener set below go to
                // button_polls_toggle1.
                pollsToggleButton = view.findViewById(IdRes.button_polls_toggle1)
            }
        }
        raiseHandButton = view.findViewById(IdRes.button_raise_hand)
        settingsButton = view.findViewById(IdRes.button_settings)
        videoToggleButton = view.findViewById(IdRes.button_video)
        audioToggleButton = view.findViewById(IdRes.button_audio)
        leaveMeetingButton = view.findViewById(IdRes.button_leave)
        meetingView = view.findViewById(IdRes.meeting_view)
        leaderBoardDialog = view.findViewById(IdRes.leaderboardDialog)
        transparentView = view.findViewById(IdRes.transparent_overlay)
        staticWatermarkBackground = view.findViewById(IdRes.composeViewWatermark)

        // Both LiveData values are read with !!, so isLive and chatEnabled must already hold
        // values when the view is created.
        if ((viewModel.isLive.value!!)
            || viewModel.chatEnabled.value!!
        ) {
            clInteractiveMeetingControlButton.visibility = View.VISIBLE
            // The leave button shows only when the session is live.
            if (viewModel.isLive.value!!) {
                leaveMeetingButton.visibility = View.VISIBLE
            } else {
                // hide leave button incase it is not live
                leaveMeetingButton.visibility = View.GONE

            }

            // Icons start from the local user's current audio and video state; later changes
            // arrive through the liveSessionOpen and flagged observers.
            val selfParticipant = dyteMeeting.localUser
            if (selfParticipant != null) {
                if (selfParticipant.videoEnabled) {
                    val imageDrawable = ContextCompat.getDrawable(requireContext(), DrawableRes.ic_meeting_video_on)
                    videoToggleButton.setImageDrawable(imageDrawable)
                } else {
                    val imageDrawable = ContextCompat.getDrawable(requireContext(), DrawableRes.ic_meeting_video_off)
                    videoToggleButton.setImageDrawable(imageDrawable)
                }
                if (selfParticipant.audioEnabled) {
                    val imageDrawable = ContextCompat.getDrawable(requireContext(), DrawableRes.ic_meeting_mic_on)
                    audioToggleButton.setImageDrawable(imageDrawable)
                } else {
                    val imageDrawable = ContextCompat.getDrawable(requireContext(), DrawableRes.ic_meeting_mic_off)
                    audioToggleButton.setImageDrawable(imageDrawable)
                }
            }
        }
        // All listeners are attached after every field is bound, so a reassigned pollsToggleButton
        // gets the polls listener.
        transparentView.setOnTouchListener(dismissLeaderboardListener)
        chatToggleButton.setOnClickListener(chatToggleClickListener)
        customGroupChatToggleButton.setOnClickListener(customGroupChatToggleListener)
        customPrivateChatToggleButton.setOnClickListener(customPrivateChatToggleListener)
        pollsToggleButton.setOnClickListener(pollsToggleClickListener)
        raiseHandButton.setJoinStageClickListener(raiseHandClickListener)
        settingsButton.setOnClickListener(settingsToggleClickListener)
        videoToggleButton.setOnClickListener(videoToggleClickListener)
        audioToggleButton.setOnClickListener(audioToggleClickListener)
        leaveMeetingButton.setOnClickListener(leaveMeetingClickListener)
    }


    private fun toggleParticipantAudio(selfParticipant: SelfParticipant) {
        // Unlike video, audio toggles at once with no guard against repeated taps.
        if (selfParticipant.audioEnabled) {
            selfParticipant.disableAudio()
        } else {
            selfParticipant.enableAudio()
        }
    }

    private fun toggleParticipantVideo(selfParticipant: SelfParticipant) {
        if (videoTogglePending) return

        videoTogglePending = true

        // Runs in the fragment's lifecycleScope, so the toggle is tied to the fragment's
        // lifecycle.
        lifecycleScope.launch {
            try {
                if (selfParticipant.videoEnabled) {
                    selfParticipant.disableVideo()
                } else {
                    selfParticipant.enableVideo()
                }
            } catch (e: Exception) {
                Log.e("VideoToggle", "Error: ${e.message}")
            } finally {
                // The finally block holds the guard for 300 ms after success or failure before
                // accepting the next tap.
                delay(300)
                videoTogglePending = false
            }
        }
    }

    private fun showDeviceSettings() {
        val deviceSettings =
            JoinStageDialog(requireContext(), UiKitBuilder.getInstance().designTokens)
        deviceSettings.show()
        // The dialog is shown before it is activated with the meeting.
        deviceSettings.activate(dyteMeeting)
    }

    private fun openSettings() {
        val settingsBottomSheetFragment = SettingsSheet()
        // Shown through childFragmentManager and tagged with this class's simple name.
        settingsBottomSheetFragment.show(
            childFragmentManager,
            ActiveSpeakerWebinarFragment::class.java.simpleName
        )
    }

    private fun bindMeeting(meeting: MeetingClient) {
        meetingTitleView.activate(meeting)
        raiseHandButton.activate(meeting)
        // The first badges show the full number of existing messages and polls, matching the
        // listeners' last-seen counters that start at zero.
        chatToggleButton.setNotificationCount(meeting.chat.messages.size)
        pollsToggleButton.setNotificationCount(meeting.polls.items.size)
        // Each listener added here is removed in onDestroyView.
        meeting.addStageEventsListener(stageListener)
        meeting.addChatEventsListener(chatListener)
        meeting.addPollEventsListener(pollListener)
    }

    private fun bindControlBar(config: DesignTokens) {
        controlBarView.applyDesignTokens(config)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPrefs = SessionUtility.getInstance(requireActivity())
        // Case-insensitive, so "TRUE" or "True" also enables chat; any other value leaves it
        // false.
        chatEnabled = mPrefs.getResponseString("graphyChatEnabled").equals("true", true)
        viewModel = ViewModelProvider(requireActivity()).get(LiveClassViewModel2::class.java)
        privateChatViewModel = ViewModelProvider(requireActivity()).get(PrivateChatViewModel::class.java)
        chatViewModel = ViewModelProvider(requireActivity()).get(ChatViewModel::class.java)
        bindTitleView(view)
        // bindViews depends on chatEnabled and viewModel being set on the lines above.
        bindViews(view)
        bindControlBar(UiKitBuilder.getInstance().designTokens)
        bindMeeting(dyteMeeting)

        waterMarkTextView = TextView(
            requireActivity()
        )
        // An empty phone number shows only the email; otherwise the phone and email are shown on
        // two lines through HTML.
        val phoneNumber = mPrefs.getUserJsonString("phone")

        if (phoneNumber.isEmpty())
            waterMarkTextView.text = mPrefs.emailWithoutOrgPrefix
        else {
            val data = "<p>$phoneNumber" + "<br>" + mPrefs.emailWithoutOrgPrefix + "</p>"
            waterMarkTextView.text = Html.fromHtml(data)
        }
        var waterMarkTextDuration = mPrefs.getResponseString("videoWatermarkDuration")
        if (waterMarkTextDuration.isNotEmpty())
            // The duration preference is in seconds, e.g. "5" gives 5000 ms of visibility per
            // appearance.
            watermarkDelayMs = Integer.parseInt(waterMarkTextDuration) * 1000
        else {
            watermarkDelayMs = 10000
        }
        val waterMarkTextInterval = mPrefs.getResponseString("videoWatermarkTimeInterval")
        if (waterMarkTextInterval.isNotEmpty())
            // The interval preference is in seconds, and the visible time is added to it, e.g.
            // interval "20" with duration "5" gives a period of 25000 ms.
            watermarkIntervalMs = (Integer.parseInt(waterMarkTextInterval) * 1000) + watermarkDelayMs
        else {
            watermarkIntervalMs = 20000
        }
        // Kept hidden until the first timer tick; the view belongs to clMain, not to this
        // fragment's layout.
        waterMarkTextView.visibility = View.GONE
        clMain.addView(waterMarkTextView)
        // Static mode replaces the timed floating watermark entirely; onStart checks this flag
        // first.
        if (mPrefs.getResponseString("showStaticWaterMark").equals("true", true)) {
            showStaticWatermark = true
        }
        // Runs last, so that any value delivered at once finds every view bound.
        observeViewModels()
    }

    private fun hideWatermark() {
        // INVISIBLE keeps the view's layout space, unlike the GONE it starts with.
        waterMarkTextView.visibility = View.INVISIBLE
    }

    /**
     * Picks a top-left corner with room for the text, e.g. width 1080 gives x in 0..829 and height
     * 2000 gives y in 0..1899; results below 10 are raised to 10.
     */
    fun showWatermarkAtRandomPosition() {
        val rand = Random()
        val displayMetrics = resources.displayMetrics
        var emailYPosition = rand.nextInt(displayMetrics.heightPixels - 100)
        var emailXPosition = rand.nextInt(displayMetrics.widthPixels - 250)
        if (emailYPosition < 10) {
            emailYPosition = 10
        }
        if (emailXPosition < 10) {
            emailXPosition = 10
        }
        waterMarkTextView.y = emailYPosition.toFloat()
        waterMarkTextView.x = emailXPosition.toFloat()
        waterMarkTextView.visibility = View.VISIBLE
        // Handler() binds to the calling thread's looper; the timer path calls this through
        // runOnUiThread, so the hide runs on the main thread after watermarkDelayMs.
        Handler().postDelayed({
            hideWatermark()
        }, watermarkDelayMs.toLong())
    }

    override fun onStart() {
        super.onStart()
        // The static watermark is applied again on each start; the setContent call inside replaces
        // the earlier content.
        if (showStaticWatermark)
            showStaticWatermark()
        else {
            if (watermarkScheduled) return
            watermarkScheduled = true
            watermarkTimer = Timer()
            watermarkTask = createWatermarkTask()
            // The first appearance waits for the interval preference read as an int with default
            // 10 seconds, e.g. "20" waits 20 s, and later appearances follow every
            // watermarkIntervalMs.
            var watermarkFrom = mPrefs.getResponseInt("videoWatermarkTimeInterval", 10)
            watermarkFrom *= 1000
            watermarkTimer!!.schedule(watermarkTask, watermarkFrom.toLong(), watermarkIntervalMs.toLong())
        }
    }

    private fun showStaticWatermark() {
        staticWatermarkBackground.visibility = View.VISIBLE
        // The composition is disposed when the view tree's lifecycle is destroyed.
        staticWatermarkBackground.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        staticWatermarkBackground.setContent {
            MaterialTheme {
                var watermarkText = mPrefs.getUserJsonString("phone")
                // A phone value longer than 4 characters is appended to the email after two
                // spaces; otherwise only the email is shown.
                watermarkText = if (watermarkText.length > 4) mPrefs.emailWithoutOrgPrefix + "  " + mPrefs.getUserJsonString("phone") else
                    mPrefs.emailWithoutOrgPrefix
                Watermark(watermarkText)
            }
        }
    }

    private fun createWatermarkTask(): TimerTask {
        return object : TimerTask() {
            /**
             * Runs on the Timer's background thread, so it switches to the UI thread; when the
             * fragment is detached and activity is null, the tick is skipped.
             */
            override fun run() {
                val activity = activity
                if (activity != null) {
                    activity.runOnUiThread { showWatermarkAtRandomPosition() }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // A cancelled Timer cannot be reused, so clearing the flag lets the next onStart build a
        // fresh Timer and task.
        watermarkScheduled = false
        watermarkTimer?.cancel()
    }

    private fun showLeaderboard(leaderBoardItems: List<UserSession>) {
        // Taken from the activity scope on every call, so it is the same instance each time while
        // the activity lives.
        leaderBoardViewModel =
            ViewModelProvider(requireActivity()).get(LeaderBoardViewModel::class.java)
        // Reads leaderBoard.value with !!; this runs only from the observer after a non-null value
        // arrives.
        leaderBoardViewModel.setLeaderBoardType(viewModel.leaderBoard.value!!.event)

        // Only the exact event string LIVE_CLASS_LEADERBOARD gets the class heading; every other
        // event gets the poll heading.
        val heading = if (viewModel.leaderBoard.value!!.event == "LIVE_CLASS_LEADERBOARD") {
            resources.getString(StringRes.class_leaderboard)
        } else {
            resources.getString(StringRes.poll_leaderboard)
        }
        // A null hasMore counts as false.
        val highlightFirst = viewModel.leaderBoard.value!!.hasMore == true

        leaderBoardViewModel.setLeaderBoardItems(leaderBoardItems)
        leaderBoardDialog.visibility = View.VISIBLE
        leaderBoardDialog.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
        )
        leaderBoardDialog.setContent {
            // Saved across recomposition and saved-state restore; onToggleLeaderboard flips it.
            var expanded by rememberSaveable { mutableStateOf(true) }
            val leaderBoardItemsData by leaderBoardViewModel.getLeaderBoardItemsFlow().collectAsStateWithLifecycle()
            val currentPage by leaderBoardViewModel.getCurrentPageFlow().collectAsStateWithLifecycle()
            // The page count is read from the view model through a lambda, so the pager picks up
            // the current value when it asks.
            val pagerState = rememberPagerState(pageCount = { leaderBoardViewModel.getPageCount() })
            // Closing hides both the dialog and the transparent overlay, matching what the
            // outside-touch listener does.
            val onToggleLeaderboard = {
                expanded = !expanded
                leaderBoardDialog.visibility = View.GONE
                transparentView.visibility = View.GONE
            }
            // Forwards pager page changes to the view model, which feeds currentPage back through
            // its flow.
            val onPageChanged: (Int) -> Unit = { page ->
                leaderBoardViewModel.setCurrentPage(page)
            }
            MaterialTheme {
                LeaderBoardDialog(
                    title = heading,
                    showTop50 = highlightFirst,
                    onClosePress = onToggleLeaderboard,
                    pagerState = pagerState,
                    onNavigateToPage = onPageChanged,
                    leaderBoardTileDataList = leaderBoardItemsData,
                    currentPage = currentPage)
            }
        }
    }
}
