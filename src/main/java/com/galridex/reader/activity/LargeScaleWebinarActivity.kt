/*
 * Runs a large-scale live webinar screen: a player fragment in one container, a left bar that
 * holds one of group chat, private chat or polls at a time, and a Compose leaderboard over an
 * outside-touch overlay. onCreate reads the intent extras, builds the view models, wires the
 * buttons, then calls observeViewModels and finally connectStompTopics. STOMP messages from the
 * class-wide topic and the user's own queue are parsed by their "event" field and pushed into the
 * view models. Observers on those view models then open or close panels, show the leaderboard,
 * update unread badges and send poll answers back over the same STOMP client. Which panel is open
 * is tracked both by fragment tags and by the isChatVisible and isPollsVisible flags, which the
 * toggle methods read together.
 */
package com.galridex.reader.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.chapter.ComposeHostFragment
import app.chapter.PackageFragment
import com.google.gson.Gson
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.R
import com.galridex.reader.fragments.LlhlsPollFragment
import com.galridex.reader.fragments.ConfirmDialogFragment
import com.galridex.reader.fragments.VideoPlayerFragment
import com.galridex.reader.fragments.VideoPlayerFragment.WebinarFragmentFactory
import com.galridex.reader.models.LeaderBoardDetail
import com.galridex.reader.models.PollAddTime
import com.galridex.reader.models.PollAnswer
import com.galridex.reader.models.PollAnswerResponse
import com.galridex.reader.models.PollAnswerStats
import com.galridex.reader.models.PollDetail
import com.galridex.reader.models.UserSession
import com.galridex.reader.models.WebinarChatModel
import com.galridex.reader.models.toPollAnswerStats
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.AppConfig
import databinding.ActivityLargeScaleWebinarBinding
import live.events.LiveEvent
import io.reactivex.CompletableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import ua.naiksoftware.stomp.Stomp
import ua.naiksoftware.stomp.StompClient
import ua.naiksoftware.stomp.dto.StompHeader
import ua.naiksoftware.stomp.dto.StompMessage
import utils.ExpandCollapseUtils
import app.chat2.ChatViewModel
import app.chat2.LiveClassViewModelFactory as ChatViewModelFactory
import app.chat2.LeaderBoardViewModel
import app.chat2.WebinarPollViewModel
import app.chat2.PrivateChatViewModel
import app.chat2.PrivateChatViewModelFactory
import app.chat.LeaderBoardDialog
import java.util.ArrayList

/**
 * Hosts the player fragment: the fragment reads state back through getSavedBundle, hideSystemUi
 * and isFullScreenRequested, while this class forwards key, back, permission, new-intent and
 * save-state events to it.
 */
class LargeScaleWebinarActivity : VideoPlayerFragment.Host(), View.OnClickListener,
    ComposeHostFragment.ComposeHostListener {
    private lateinit var binding: ActivityLargeScaleWebinarBinding
    /**
     * The bundle onCreate received, kept so the player fragment can read it later through
     * getSavedBundle; null on a first launch.
     */
    private var savedBundle: Bundle? = null
    private var removeTaskOnFinish = false
    /**
     * Set once in onCreate, either found again after recreation or newly added; the pass-through
     * methods do nothing when it is null.
     */
    private var webinarFragment: VideoPlayerFragment? = null
    /**
     * From the HLS extra; only when true is isLiveStatic read back from the saved bundle.
     */
    private var hls = false
    /**
     * Holds poll, leaderboard and chat-model state; the STOMP handlers write to it and
     * observeViewModels reacts to it.
     */
    private lateinit var llhlsWebinarViewModel: WebinarPollViewModel
    private lateinit var chatViewModel: ChatViewModel
    private lateinit var privateChatViewModel: PrivateChatViewModel
    private lateinit var leaderBoardViewModel: LeaderBoardViewModel
    /**
     * Points at llhlsPollComposeView; showLeaderBoard sets its content, and dismiss or an outside
     * touch hides it.
     */
    private lateinit var leaderBoardDialog: ComposeView

    /**
     * Created in connectStompTopics, used for both topic subscriptions and poll-answer sends, and
     * disconnected in onDestroy.
     */
    private var stompClient: StompClient? = null
    /**
     * Null until connectStompTopics calls resetDisposables; then holds both topic subscriptions
     * and every poll-answer send.
     */
    private var disposables: CompositeDisposable? = null
    /**
     * These defaults are overwritten in onCreate from intent extras; there the limits fall back to
     * 500 group and 100 private messages, and adminId to an empty string.
     */
    private var chatEnabled = true
    private var privateChatEnabled = true;
    private var userBlockedForChat = false;
    private var adminId = "";
    private var privateChatMessageLimit: Long = 0;
    private var groupChatMessageLimit: Long = 0;
    private var preferredResolution: String = "";

    /**
     * isChatVisible is shared by group and private chat, so toggling one while the other is open
     * sees chat as already visible.
     */
    private var isChatVisible = false
    private var isPollsVisible = false

    /**
     * Lets any sender of a finish_activity broadcast close this screen; registered in onCreate and
     * unregistered in onDestroy.
     */
    private var finishReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(arg0: Context, intent: Intent) {
            val action: String? = intent.action
            if (action == "finish_activity") {
                finish()
            }
        }
    }

    /**
     * itemId is the live class id used by both chat factories and in every STOMP topic name; it is
     * unwrapped with !! there, so the ITEM_ID extra must be present.
     */
    private var itemId: String? = ""
    private var courseAssetType: String? = ""
    private var itemTitle: String? = ""
    private var sessionUtility: SessionUtility? = null
    private lateinit var applicationLevel : ApplicationLevel;
    /**
     * Unwrapped with !! when the chat view models are built, so the CHAT_TOKEN extra is required.
     */
    private var chatToken: String? = "";

    /**
     * Order matters: the binding is set before fragment lookups use its container ids, the view
     * models exist before observers attach, and STOMP connects last so incoming events reach view
     * models that are already observed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLargeScaleWebinarBinding.inflate(layoutInflater)
        llhlsWebinarViewModel = ViewModelProvider(this).get(WebinarPollViewModel::class.java)
        setContentView(binding.root)
        chatEnabled = intent.getBooleanExtra("CHAT_ENABLED", true)
        groupChatMessageLimit = intent.getLongExtra("GROUP_CHAT_MESSAGE_LIMIT", 500L)
        privateChatMessageLimit = intent.getLongExtra("PRIVATE_CHAT_MESSAGE_LIMIT", 100L)
        privateChatEnabled = intent.getBooleanExtra("PRIVATE_CHAT_ENABLED", true)
        userBlockedForChat = intent.getBooleanExtra("USER_BLOCKED_FOR_CHAT", false)
        itemId = intent.getStringExtra("ITEM_ID")
        adminId = intent.getStringExtra("ADMIN_ID") ?: ""
        preferredResolution = intent.getStringExtra("PREFERRED_RESOLTION") ?: ""
        courseAssetType = intent.getStringExtra("COURSE_ASSET_TYPE")
        itemTitle = intent.getStringExtra("ITEM_TITLE")
        sessionUtility = SessionUtility.getInstance(this)
        chatToken = intent.getStringExtra("CHAT_TOKEN");
        applicationLevel = ApplicationLevel.getInstance();
        hls = intent.getBooleanExtra("HLS", false);

        // isLiveStatic lives in the companion object and already survives recreation within one
        // process; the bundle restores it only for HLS sessions, for example after the process was
        // killed.
        if (hls) {
            if (savedInstanceState != null) {
                isLiveStatic = savedInstanceState.getBoolean("is_live");
            }
        }
        this.savedBundle = savedInstanceState;
        // A recreated screen keeps the player fragment restored into lsWebinarPlayer; a new one
        // adds it there.
        webinarFragment = supportFragmentManager.findFragmentById(binding.lsWebinarPlayer.id) as? VideoPlayerFragment
        if (webinarFragment == null) {
            webinarFragment = WebinarFragmentFactory.create()
            supportFragmentManager.beginTransaction()
                .add(
                    binding.lsWebinarPlayer.id, webinarFragment!!
                )
                .commit()
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Registers finishReceiver for the finish_activity action; onDestroy unregisters it.
        AppUtils.registerReceiverCompat(this, finishReceiver, IntentFilter("finish_activity"), true)
        this.leaderBoardDialog = binding.llhlsPollComposeView
        // Group chat view model scoped to this activity; its factory gets the item id, the user's
        // first name from the session (empty when absent), the chat token, admin id, user id and
        // blocked flag.
        chatViewModel = ViewModelProvider(
            this,
            ChatViewModelFactory(
                itemId!!,
                sessionUtility?.getUserJsonString("fname") ?: "",
                chatToken!!,
                adminId,
                ApplicationLevel.getInstance().getUserId() ?: "",
                userBlockedForChat,
                application
            ),
        ).get(ChatViewModel::class.java)
        privateChatViewModel = ViewModelProvider(
            this,
            PrivateChatViewModelFactory(
                itemId!!,
                ApplicationLevel.getInstance().getUserId() ?: "",
                sessionUtility?.getUserJsonString("fname") ?: "",
                chatToken!!,
                adminId
            ),
        ).get(PrivateChatViewModel::class.java)
        // These limits also cap the unread badges, which show limit minus one followed by a plus
        // sign.
        privateChatViewModel.setPageSize(privateChatMessageLimit)
        chatViewModel.setMessageLimit(groupChatMessageLimit)
        binding.llhlsPrivateChatButton?.setOnClickListener(this::onPrivateChatClick);
        chatViewModel.setVisible(chatEnabled);
        privateChatViewModel.setEnabled(privateChatEnabled);
        // setAdmin receives the blocked flag here; the USER_BLOCKED and USER_UNBLOCKED messages
        // later set it to true and false.
        chatViewModel.setAdmin(userBlockedForChat);
        binding.llhlsChatButton.setOnClickListener(this::onChatClick);
        binding.ivLlhlsLeave.setOnClickListener { this.onLeaveClick(it) };
        binding.llhlsPollDismiss.setOnClickListener { this.hideLeaderBoard(it) };
        // The overlay catches touches around the leaderboard so they can dismiss it.
        this.binding.llhlsOutsideOverlay.setOnTouchListener { v, event -> this.hideLeaderBoardOnOutsideTouch(v, event) };
        observeViewModels();
        connectStompTopics();
    }

    /**
     * Bound to llhlsPollDismiss: hides the leaderboard container, resets the private chat button
     * to its unpinned icon and asks the polls panel to close; togglePollsFragment only closes when
     * isPollsVisible is true and the bar is shown, and otherwise opens polls.
     */
    private fun hideLeaderBoard(view: View) {
        binding.llhlsLeaderboardComposeContainer?.visibility = View.GONE;
        binding.llhlsPrivateChatButton?.setImageResource(R.drawable.ic_private_chat_unpinned);
        togglePollsFragment(supportFragmentManager, false);
    }

    /**
     * Compares the touch's raw screen coordinates with the leaderboard's on-screen bounds; any
     * action outside them, including a move, hides both the leaderboard and the overlay. Returning
     * false leaves the event unconsumed by this listener.
     */
    private fun hideLeaderBoardOnOutsideTouch(v: View, event: MotionEvent): Boolean {
        val leaderboardRect = Rect()
        leaderBoardDialog.getGlobalVisibleRect(leaderboardRect)

        if (!leaderboardRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
            leaderBoardDialog.visibility = View.GONE;
            v.visibility = View.GONE;
        }
        return false;
    }


    /**
     * The tag matters: a refresh event while a fragment with this tag exists makes
     * observeViewModels finish the activity.
     */
    private fun showLeaveDialog() {
       var confirmDialogFragment = ConfirmDialogFragment();
        confirmDialogFragment.show(supportFragmentManager,"LLHLSLeaveDialog")
    }

    /**
     * The player fragment sees each key first; the default handling runs only when it returns
     * false.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (webinarFragment != null) {
            return webinarFragment!!.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
        }
        return super.dispatchKeyEvent(event)
    }


    /**
     * On every finger-down anywhere, the focused view loses focus and the keyboard is hidden, then
     * the touch is dispatched as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            currentFocus?.let { hideKeyboard(it) }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun getSavedBundle(): Bundle? {
        return savedBundle
    }

    /**
     * Legacy systemUiVisibility flags: sticky immersive mode hides the status and navigation bars
     * while the layout stays full-screen and stable.
     */
    override fun hideSystemUi() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * Every finish, including those from CLASS_ENDED, the leave dialog refresh and the finish
     * broadcast, passes here; with removeTaskOnFinish set, the task is also removed.
     */
    override fun finish() {
        if (removeTaskOnFinish) {
            finishAndRemoveTask()
        } else {
            super.finish()
        }
    }

    /**
     * RESULT_OK is set before the player fragment handles back and decides whether the screen
     * closes; super.onBackPressed runs only when there is no fragment.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK);
        if (webinarFragment != null) {
            webinarFragment!!.handleBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only the back_button id is handled; clicks on other views registered with this listener are
     * ignored.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.back_button) {
            onBackPressed()
        }
    }


    /**
     * Unregisters the finish receiver and closes the STOMP connection.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(finishReceiver)
        this.stompClient?.disconnect();
    }

    /**
     * The fragment is notified before setIntent, so getIntent still returns the previous intent
     * while handleNewIntent runs.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        webinarFragment!!.handleNewIntent()
        setIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Forwards only the grant results to the player fragment, not the request code or permission
     * names.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        webinarFragment?.handlePermissionResult(grantResults)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * is_live is the key onCreate reads back for HLS sessions; the player fragment writes its own
     * state into the same bundle afterwards.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("is_live", isLiveStatic)
        webinarFragment?.saveState(outState)
    }

    /**
     * Immersive mode is re-applied only outside portrait and only when the window regains focus;
     * in portrait the system bars stay.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT && hasFocus) {
            hideSystemUi()
        }
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Thin pass-throughs to the player fragment that do nothing when it is absent.
     */
    fun pauseWebinar() {
        if (webinarFragment != null) {
            webinarFragment!!.pauseWebinar()
        }
    }

    fun stopWebinar() {
        if (webinarFragment != null) {
            webinarFragment!!.stopWebinar()
        }
    }

    fun resumeWebinar() {
        if (webinarFragment != null) {
            webinarFragment!!.resumeWebinar()
        }
    }

    /**
     * Reports false when there is no player fragment to ask.
     */
    override fun isFullScreenRequested(): Boolean {
        if (webinarFragment != null) {
            return webinarFragment!!.isFullScreenRequested()
        }
        return false
    }

    /**
     * Class-level, so the live flag is shared by every instance of this activity and outlives a
     * single instance within the process.
     */
    companion object {
        private var isLiveStatic = false
    }

    /**
     * Reads event and hasMore from the current leaderboard detail, which must be non-null since it
     * is unwrapped with !!. An event of LIVE_CLASS_LEADERBOARD picks the class header; any other
     * value picks the poll header.
     */
    private fun showLeaderBoard(list: List<UserSession>) {
        // ViewModelProvider returns the same activity-scoped instance on each call, so every
        // leaderboard shown reuses one view model.
        leaderBoardViewModel =
            ViewModelProvider(this).get(LeaderBoardViewModel::class.java);
        leaderBoardViewModel.setLeaderBoardType(llhlsWebinarViewModel.getLeaderBoardDetail().value!!.event);
        val header = if (llhlsWebinarViewModel.getLeaderBoardDetail().value!!.event == "LIVE_CLASS_LEADERBOARD") resources.getString(R.string.class_leaderboard) else resources.getString(R.string.poll_leaderboard);
        val
                hasMoreUsers = llhlsWebinarViewModel.getLeaderBoardDetail().value!!.hasMore
        leaderBoardViewModel.setLeaderBoardItems(list);
        leaderBoardDialog.visibility = View.VISIBLE
        // The composition is disposed when the view detaches from the window, so setContent can be
        // called again for each new leaderboard.
        leaderBoardDialog.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindow
        )
        leaderBoardDialog.setContent {
            var expanded by rememberSaveable { mutableStateOf(true) }
            // Dismiss hides both the Compose view and the outside overlay, the same result as a
            // touch outside the leaderboard.
            val onDismiss = {
                expanded = !expanded
                leaderBoardDialog.visibility = View.GONE
                binding.llhlsOutsideOverlay.visibility = View.GONE
            }
            val users by leaderBoardViewModel.getLeaderBoardItemsFlow().collectAsStateWithLifecycle()
            val currentPage by leaderBoardViewModel.getCurrentPageFlow().collectAsStateWithLifecycle()
            // The pager starts on page 0 with no offset, and its page count is read from the view
            // model.
            val pagerState = rememberPagerState(0, 0f) { leaderBoardViewModel.getPageCount() }
            val onPageChanged: (Int) -> Unit = { page -> leaderBoardViewModel.setCurrentPage(page) }
            MaterialTheme {
                // showTop50 is true only when hasMore is exactly true, so a null hasMore counts as
                // false.
                LeaderBoardDialog(leaderBoardTileDataList = users, title = header, showTop50 = hasMoreUsers == true, onClosePress = onDismiss,
                    currentPage = currentPage, pagerState = pagerState, onNavigateToPage = onPageChanged)
            }
        }
    }

    /**
     * If chat is marked visible and the bar is shown, an existing group chat fragment is removed
     * and the bar collapsed; otherwise, when private chat or polls hold the bar, group chat
     * replaces them and the bar stays expanded; when neither tag is found nothing changes. If chat
     * is not marked visible or the bar is gone, group chat replaces whatever is there. Example:
     * polls open and isChatVisible false leads to the last branch, which swaps in group chat.
     */
    private fun toggleChatFragment(fragmentManager: FragmentManager) {
        val existingFragment = fragmentManager.findFragmentByTag("ChatFragmentCompose")
        val chatFragment = existingFragment as? ComposeHostFragment
        if (isChatVisible && binding.clLeftBar.visibility != View.GONE) {
            if (fragmentManager.findFragmentByTag("ChatFragmentCompose") != null) {
                fragmentManager.beginTransaction()
                    .remove(existingFragment!!)
                    .commit()
                ExpandCollapseUtils.collapse(binding.clLeftBar)
                isChatVisible = false
                return
            }
            if (fragmentManager.findFragmentByTag("PrivateChatFragmentCompose") != null || fragmentManager.findFragmentByTag(
                    "polls"
                ) != null
            ) {

                if (chatFragment != null) {
                    fragmentManager.beginTransaction()
                        .replace(R.id.clLeftBar, chatFragment, "ChatFragmentCompose")
                        .commit()
                } else {
                    val newChatFragment =
                        ComposeHostFragment();

                    fragmentManager.beginTransaction()
                        .replace(R.id.clLeftBar, newChatFragment, "ChatFragmentCompose")
                        .commit()
                }

                isChatVisible = true
                ExpandCollapseUtils.expand(binding.clLeftBar)
            }
        } else {
            // The flag and expansion are set before the transaction commits, so the bar starts
            // opening before the fragment is attached.
            isChatVisible = true;
            ExpandCollapseUtils.expand(binding.clLeftBar)
            // Reuses the tagged instance when one exists instead of building a new host fragment.
            if (chatFragment != null) {
                fragmentManager.beginTransaction()
                    .replace(R.id.clLeftBar, chatFragment, "ChatFragmentCompose")
                    .commit()
            } else {
                val newChatFragment =
                   ComposeHostFragment();

                fragmentManager.beginTransaction()
                    .replace(R.id.clLeftBar, newChatFragment, "ChatFragmentCompose")
                    .commit()
            }
        }
    }

    /**
     * isOpen decides between opening and closing only while isPollsVisible is true and the bar is
     * shown; otherwise the final branch replaces the bar with a new polls fragment whatever isOpen
     * says. Example: after polls were closed, isPollsVisible is false, so a later call with false
     * from hideLeaderBoard opens polls.
     */
    private fun togglePollsFragment(fragmentManager: FragmentManager, isOpen: Boolean) {
        val existingFragment = fragmentManager.findFragmentByTag("polls")
        val pollsFragment = existingFragment as? LlhlsPollFragment
        if (isPollsVisible && binding.clLeftBar.visibility != View.GONE) {
            if (isOpen) {
                if (pollsFragment != null) {
                    fragmentManager.beginTransaction()
                        .replace(R.id.clLeftBar, pollsFragment, "polls")
                        .commit()
                } else {
                    val newFragment = LlhlsPollFragment()

                    fragmentManager.beginTransaction()
                        .replace(R.id.clLeftBar, newFragment, "polls")
                        .commit()
                }
                isPollsVisible = true
                ExpandCollapseUtils.expand(binding.clLeftBar)
            } else {
                // Closing with polls present removes them, collapses the bar and clears the flag.
                if (fragmentManager.findFragmentByTag("polls") != null) {
                    fragmentManager.beginTransaction()
                        .remove(existingFragment!!)
                        .commit()
                    ExpandCollapseUtils.collapse(binding.clLeftBar)
                    isPollsVisible = false;
                    return;
                }

                // Closing while group or private chat holds the bar and no polls tag exists swaps
                // polls in instead.
                if (fragmentManager.findFragmentByTag("ChatFragmentCompose") != null || fragmentManager.findFragmentByTag(
                        "PrivateChatFragmentCompose"
                    ) != null
                ) {
                    if (pollsFragment != null) {
                        fragmentManager.beginTransaction()
                            .replace(R.id.clLeftBar, pollsFragment, "polls")
                            .commit()
                    } else {
                        val newFragment = LlhlsPollFragment()

                        fragmentManager.beginTransaction()
                            .replace(R.id.clLeftBar, newFragment, "polls")
                            .commit()
                    }
                    isPollsVisible = true
                    ExpandCollapseUtils.expand(binding.clLeftBar)
                }
            }
        } else {
            // This path always builds a new LlhlsPollFragment rather than reusing a tagged one.
            isPollsVisible = true;

            val newFragment = LlhlsPollFragment()
            ExpandCollapseUtils.expand(binding.clLeftBar)

            fragmentManager.beginTransaction()
                .replace(R.id.clLeftBar, newFragment, "polls")
                .commit()
        }
    }

    /**
     * Mirrors toggleChatFragment with PackageFragment under the PrivateChatFragmentCompose tag and
     * the same isChatVisible flag. Example: with group chat open, a private chat click finds the
     * flag true and no private tag, so private chat replaces group chat.
     */
    private fun togglePrivateChatFragment(fragmentManager: FragmentManager) {
        val existingFragment = fragmentManager.findFragmentByTag("PrivateChatFragmentCompose")
        val chatFragment = existingFragment as? PackageFragment
        if (isChatVisible && binding.clLeftBar.visibility != View.GONE) {
            if (fragmentManager.findFragmentByTag("PrivateChatFragmentCompose") != null) {
                fragmentManager.beginTransaction()
                    .remove(existingFragment!!)
                    .commit()
                ExpandCollapseUtils.collapse(binding.clLeftBar)
                isChatVisible = false
                return
            }

            if (fragmentManager.findFragmentByTag("ChatFragmentCompose") != null || fragmentManager.findFragmentByTag(
                    "polls"
                ) != null
            ) {
                if (chatFragment != null) {
                    fragmentManager.beginTransaction()
                        .replace(R.id.clLeftBar, chatFragment, "PrivateChatFragmentCompose")
                        .commit()
                } else {
                    val newChatFragment =
                        PackageFragment()

                    fragmentManager.beginTransaction()
                        .replace(R.id.clLeftBar, newChatFragment, "PrivateChatFragmentCompose")
                        .commit()
                }
                isChatVisible = true
                ExpandCollapseUtils.expand(binding.clLeftBar)
            }
        } else {
            isChatVisible = true;
            ExpandCollapseUtils.expand(binding.clLeftBar)
            if (chatFragment != null) {
                fragmentManager.beginTransaction()
                    .replace(R.id.clLeftBar, chatFragment, "PrivateChatFragmentCompose")
                    .commit()
            } else {
                val newChatFragment =
                    PackageFragment()

                fragmentManager.beginTransaction()
                    .replace(R.id.clLeftBar, newChatFragment, "PrivateChatFragmentCompose")
                    .commit()
            }
        }
    }

    /**
     * Subscribes the send on the io pool, delivers completion and errors on the main thread, and
     * runs unsubscription on a new thread.
     */
    private fun applySchedulers(): CompletableTransformer {
        return CompletableTransformer { upstream ->
            upstream.unsubscribeOn(Schedulers.newThread()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }

    }

    /**
     * Disposes the previous subscriptions before replacing the container, so reconnecting does not
     * leave old topic subscriptions alive.
     */
    private fun resetDisposables() {
        disposables?.dispose()
        disposables = CompositeDisposable()
    }

    /**
     * Opens one STOMP connection over OkHttp with the auth token in an authorization connect
     * header, and passes user id, live class id, PARTICIPANT role and course asset type as query
     * parameters. It then subscribes to the class-wide public topic and to this user's queue; both
     * deliver on the main thread, so handlers may touch views and view models directly.
     */
    private fun connectStompTopics() {
        val token = applicationLevel.getAuthToken()
        val headers: MutableList<StompHeader> = ArrayList()
        headers.add(StompHeader("authorization", token))
        this.stompClient =
            Stomp.over(
                Stomp.ConnectionProvider.OKHTTP,
                AppConfig.getApiUrl("MICRO_URL") + "campaign/public/ws?userId=" + applicationLevel.getUserId() + "&liveClassId=" + this.itemId + "&role=PARTICIPANT&type=" + courseAssetType
        )
        // Client and server heartbeats are both 1000 ms.
        stompClient?.withClientHeartbeat(1000)?.withServerHeartbeat(1000)
        stompClient?.connect(headers);
        // Must run before the subscriptions are added, since disposables is null until this call.
        this.resetDisposables();
        val publicTopic =
            this.stompClient?.topic("/topic/public." + this.itemId)?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
        val publicDisposable = publicTopic!!.subscribe(
            { topicMessage: StompMessage -> this.handleTopicMessage(topicMessage) },
            { throwable: Throwable -> this.logTopicError(throwable) })
        disposables!!.add(publicDisposable)

        val userTopic =
            this.stompClient?.topic("/queue/liveclass." + this.itemId + ".user." + applicationLevel.getUserId())
                ?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
        val userDisposable = userTopic!!.subscribe(
            { topicMessage: StompMessage -> this.handleUserMessage(topicMessage) },
            { throwable: Throwable -> this.logUserTopicError(throwable) })
        disposables!!.add(userDisposable)
    }


    /**
     * Reads event with JSONObject, where a missing field throws JSONException, then parses the
     * payload again with Gson into the model for that event. Events not listed are ignored.
     */
    private fun handleTopicMessage(topicMessage: StompMessage) {
        val eventName = JSONObject(topicMessage.payload).get("event");
        when (eventName) {
            // Class end closes the screen with RESULT_CANCELED, whereas back sets RESULT_OK.
            LiveEvent.CLASS_ENDED.label -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            // Chat enable and disable both store the payload's chat model; only the flag passed to
            // the chat view model differs.
            LiveEvent.CHAT_ENABLED.label -> {
                val webinarChatModel = Gson().fromJson(
                    topicMessage.payload, WebinarChatModel::class.java
                )
                chatViewModel.setVisible(true)
                llhlsWebinarViewModel.setChatModel(webinarChatModel)
            }
            LiveEvent.CHAT_DISABLED.label -> {
                val webinarChatModel = Gson().fromJson(
                    topicMessage.payload, WebinarChatModel::class.java
                )
                chatViewModel.setVisible(false);
                llhlsWebinarViewModel.setChatModel(webinarChatModel);
            }
            // Private chat enable and disable follow the same pattern, setting the private chat
            // view model's enabled flag.
            LiveEvent.PRIVATE_CHAT_ENABLED.label -> {
                val webinarChatModel = Gson().fromJson(
                    topicMessage.payload, WebinarChatModel::class.java
                )
                privateChatViewModel.setEnabled(true)
                llhlsWebinarViewModel.setChatModel(webinarChatModel)
            }
            LiveEvent.PRIVATE_CHAT_DISABLED.label -> {
                val webinarChatModel = Gson().fromJson(
                    topicMessage.payload, WebinarChatModel::class.java
                )
                privateChatViewModel.setEnabled(false)
                llhlsWebinarViewModel.setChatModel(webinarChatModel)
            }
            // Both leaderboard kinds go to the same setter; the observer on getLeaderBoardDetail
            // then shows them when the user list is non-empty.
            LiveEvent.POLL_LEADERBOARD.label -> {
                val leaderBoardDetail = Gson().fromJson(
                    topicMessage.payload, LeaderBoardDetail::class.java
                )
                llhlsWebinarViewModel.setLeaderBoardDetails(leaderBoardDetail)
            }

            LiveEvent.LIVE_CLASS_LEADERBOARD.label -> {
                val leaderBoardDetail = Gson().fromJson(
                    topicMessage.payload, LeaderBoardDetail::class.java
                )
                llhlsWebinarViewModel.setLeaderBoardDetails(leaderBoardDetail)
            }

            // reset runs before the new detail is set; the detail observer then opens the polls
            // panel.
            LiveEvent.POLL_CREATE.label -> {
                llhlsWebinarViewModel.reset()
                val webinarPollDetail = Gson().fromJson(
                    topicMessage.payload, PollDetail::class.java
                )

                llhlsWebinarViewModel.setPollDetail(webinarPollDetail)
            }
            // Results are shown only when the poll is not visible and a poll detail exists;
            // getPollVisible must hold a value, since it is unwrapped with !!. The end epoch
            // becomes the current time, and the payload's stats are shown.
            LiveEvent.POLL_END.label -> {
                if (llhlsWebinarViewModel.getPollVisible().value!!.not()) {
                    if (llhlsWebinarViewModel.getPollDetail().value != null) {
                    llhlsWebinarViewModel.updatePollEndEpoch(System.currentTimeMillis())
                    val pollAnswerStats = Gson().fromJson(
                        topicMessage.payload, PollAnswerStats::class.java
                    )
                    llhlsWebinarViewModel.setPollAnswerStats(pollAnswerStats);
                    llhlsWebinarViewModel.showResults();
                    // Fires triggerRefresh once after 2000 ms; onTick runs every 1000 ms but does
                    // nothing.
                    object : CountDownTimer(2000, 1000) {
                        override fun onTick(p0: Long) {
                        }

                        override fun onFinish() {
                            llhlsWebinarViewModel.triggerRefresh()
                        }
                    }.start()
                }
                }
            }
            // Only moves the end epoch to the server's endEpoch; the poll detail itself is kept.
            LiveEvent.POLL_ADD_TIME.label -> {
                val pollAddTime = Gson().fromJson(topicMessage.payload, PollAddTime::class.java);
                llhlsWebinarViewModel.updatePollEndEpoch(pollAddTime.endEpoch)
            }
        }
    }

    /**
     * Uses the view's window token to close the keyboard, then clears focus so currentFocus no
     * longer points at this view.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }


    private fun logTopicError(throwable: Throwable) {
        Log.e("TAG", "Error on subscribe topic", throwable)
    }

    /**
     * Handles messages on this user's own queue; userId is read once per message and used by the
     * block and unblock cases.
     */
    private fun handleUserMessage(topicMessage: StompMessage) {
        val eventName = JSONObject(topicMessage.payload).get("event");


        val userId = applicationLevel.getUserId();
        when (eventName) {

            // A missing code reads as 0 and a missing data object gives a null event. Example:
            // code 400 with data.event POLL_ANSWER shows the stats carried in data; code 200, or
            // another data.event, does nothing.
            LiveEvent.EVENT_STATUS.label -> {
                val eventStatusResponse: JSONObject = JSONObject(topicMessage.payload)
                val code = eventStatusResponse.optInt("code", 0)
                val data: JSONObject? = eventStatusResponse.optJSONObject("data");
                val event: String? = data?.optString("event");
                if (code == 400 && event == LiveEvent.POLL_ANSWER.label) {

                    val response: PollAnswerResponse = Gson().fromJson(topicMessage.payload.toString(), PollAnswerResponse::class.java);

                    // toPollAnswerStats converts the response data; a null data skips the results
                    // and the refresh.
                    val pollAnswerStats = response.data?.toPollAnswerStats();
                    if (pollAnswerStats != null) {
                        llhlsWebinarViewModel.setPollAnswerStats(pollAnswerStats);
                        llhlsWebinarViewModel.showResults();
                        object : CountDownTimer(2000, 1000) {
                            override fun onTick(p0: Long) {
                            }

                            override fun onFinish() {
                                llhlsWebinarViewModel.triggerRefresh()
                            }
                        }.start()
                    }
                }
            }

            // Blocking and unblocking set the same flag onCreate set from the
            // USER_BLOCKED_FOR_CHAT extra, then update the user's entry in chat.
            LiveEvent.USER_BLOCKED.label -> {
                chatViewModel.setAdmin(true)
                chatViewModel.blockUser(userId);
            }
            LiveEvent.USER_UNBLOCKED.label -> {
                chatViewModel.setAdmin(false)
                chatViewModel.unblockUser(userId);

            }
            // Same handling as POLL_CREATE on the public topic, for polls sent to this user alone.
            LiveEvent.POLL_CREATE.label -> {
                llhlsWebinarViewModel.reset()
                val webinarPollDetail = Gson().fromJson(
                    topicMessage.payload, PollDetail::class.java
                )

                llhlsWebinarViewModel.setPollDetail(webinarPollDetail)
            }
            // A direct answer result shows the stats right away and refreshes 2000 ms later,
            // without the visibility and detail checks POLL_END uses.
            LiveEvent.POLL_ANSWER.label -> {
                val pollAnswerStats = Gson().fromJson(
                    topicMessage.payload, PollAnswerStats::class.java
                )
                llhlsWebinarViewModel.setPollAnswerStats(pollAnswerStats);
                llhlsWebinarViewModel.showResults();
                object : CountDownTimer(2000, 1000) {
                    override fun onTick(p0: Long) {
                    }

                    override fun onFinish() {
                        llhlsWebinarViewModel.triggerRefresh()
                    }
                }.start()
            }
            // Same setter as the public leaderboard events, so both paths reach one observer.
            LiveEvent.LIVE_CLASS_LEADERBOARD.label -> {
                val leaderBoardDetail = Gson().fromJson(
                    topicMessage.payload, LeaderBoardDetail::class.java
                )
                llhlsWebinarViewModel.setLeaderBoardDetails(leaderBoardDetail)
            }
        }
    }

    private fun logUserTopicError(throwable: Throwable) {
        Log.e("TAG", "Error on subscribe topic", throwable)
    }

    /**
     * Every observer uses this activity as lifecycle owner, so values arrive only while it is
     * started and observers are removed on destroy.
     */
    private fun observeViewModels() {
        privateChatViewModel.unreadCount
            .observe(this) { value -> updatePrivateUnreadBadge(value) }
        chatViewModel.unreadCount
            .observe(this) { value -> updateChatUnreadBadge(value) }
        // A true pollEndUpdated goes through onBackPressed, so the player fragment decides what
        // closing means.
        llhlsWebinarViewModel.getPollEndUpdated().observe(this, object:Observer<Boolean> {
            override fun onChanged(value:Boolean) {
                if (value) {
                    this@LargeScaleWebinarActivity.onBackPressed();
                }
            }
        });
        // Each true pollVisible value sends the currently selected answers over STOMP.
        llhlsWebinarViewModel.getPollVisible()
            .observe(this, Observer { value -> submitPollAnswer(value) })
        // The leave dialog confirms with a refresh while it is still shown; that refresh closes the webinar.
        llhlsWebinarViewModel.getRefreshEvent()
            .observe(this) { if (it && supportFragmentManager.findFragmentByTag("LLHLSLeaveDialog") != null) finish() }
        // A true pollDismissed resets poll state and asks the polls panel to close.
        llhlsWebinarViewModel.getPollDismissed()
            .observe(this, Observer { value -> onPollAnswerRequested(value) })
        // Each non-null poll detail opens the polls panel.
        llhlsWebinarViewModel.getPollDetail()
            .observe(this, Observer { value -> onPollDetailChanged(value) })
        llhlsWebinarViewModel.getLeaderBoardDetail()
            .observe(this, Observer { value -> onLeaderBoardChanged(value) })
    }

    private fun onPollDetailChanged(pollDetail:PollDetail?) {
        if (pollDetail != null) {
            togglePollsFragment(supportFragmentManager, true);
        }
    }

    /**
     * Null details and empty or null user lists are ignored; otherwise the overlay is shown after
     * the leaderboard so outside touches can dismiss it.
     */
    private fun onLeaderBoardChanged(leaderBoardDetail:LeaderBoardDetail?) {
        if (leaderBoardDetail != null) {
            val leaderBoardUsers = leaderBoardDetail.leaderBoardUsers
            if (leaderBoardUsers != null && leaderBoardUsers.isNotEmpty()) {
                showLeaderBoard(leaderBoardUsers);
                binding.llhlsOutsideOverlay.visibility = View.VISIBLE;
            }
        }
    }

    /**
     * Caps the badge at page size minus one using greater-or-equal. Example with page size 100: 0
     * hides the badge, 42 shows 42, and 99 or more show 99+.
     */
    private fun updatePrivateUnreadBadge(unreadCount: Int?) {
        if (unreadCount != null && unreadCount > 0) {
            val countToShow = when {
                unreadCount >= privateChatViewModel.pageSizeFlow.value - 1 -> "${privateChatViewModel.pageSizeFlow.value - 1}+"
                else -> unreadCount.toString()
            }
            binding.privateUnreadCount.text = countToShow
            binding.privateUnreadCount.visibility = View.VISIBLE
        } else binding.privateUnreadCount.visibility = View.GONE
    }

    /**
     * Caps at limit minus one using strictly greater. Example with limit 500: 499 shows 499, and
     * 500 or more show 499+.
     */
    private fun updateChatUnreadBadge(unreadCount: Int?) {
        if (unreadCount != null && unreadCount > 0) {
            val countToShow = when {
                unreadCount > chatViewModel.messageLimit.value - 1 -> "${chatViewModel.messageLimit.value - 1}+"
                else -> unreadCount.toString()
            }
            binding.chatUnreadCount.text = countToShow
            binding.chatUnreadCount.visibility = View.VISIBLE
        } else binding.chatUnreadCount.visibility = View.GONE
    }

    /**
     * The poll id comes from the current poll detail, which must be non-null, and the timestamp is
     * the device clock at send time.
     */
    private fun submitPollAnswer(pollVisible:Boolean) {
        if (pollVisible) {
            val selectedAnswers = llhlsWebinarViewModel.getSelectedAnswers();

            this.sendPollAnswer(
                PollAnswer(
                    llhlsWebinarViewModel.getPollDetail().value!!.id,
                    System.currentTimeMillis(),
                    selectedAnswers
                )
            )
        }

    }

    /**
     * Resets poll state before closing the panel.
     */
    private fun onPollAnswerRequested(value:Boolean) {
        if (value) {
           llhlsWebinarViewModel.reset();
            togglePollsFragment(supportFragmentManager, false);
        }
    }

    private fun onPrivateChatClick(v: View) {
        togglePrivateChatFragment(supportFragmentManager)
    }

    private fun onChatClick(view: View) {
        toggleChatFragment(supportFragmentManager)
    }

    private fun onLeaveClick(view: View) {
        this.showLeaveDialog();
    }

    /**
     * Gson serialises the answer and sends it to /app/poll.answer with applySchedulers; both
     * stompClient and disposables are unwrapped with !!, so connectStompTopics must have run
     * first.
     */
    private fun sendPollAnswer(pollAnswer:PollAnswer) {
        val json = Gson().toJson(pollAnswer).toString()

        disposables!!.add(
            stompClient!!.send("/app/poll.answer", json).compose(applySchedulers()).subscribe(
                { this.logEchoSent() },
                { throwable: Throwable -> this.handleEchoError(throwable) })
        );

    }

    private fun logEchoSent() {
        Log.d("TAG", "STOMP echo send successfully")
    }

    private fun handleEchoError(throwable: Throwable) {
        Log.e("TAG", "Error send STOMP echo", throwable)
    }

}
