/*
 * Shows the waiting screen for one live class and moves the user into the meeting once it is live.
 * onCreate builds a LiveClassResponse from intent extras and passes it to handleLiveClassResponse,
 * which picks one of four states: ended, countdown, live or waiting. The countdown and waiting
 * states call fetchLiveClass, and the classDetail observer sends each new response back through
 * handleLiveClassResponse, so the screen keeps polling until the class is live or ended. The live
 * state starts DyteMeetingActivity with request code 1, and onActivityResult either closes this
 * screen or shows an ended message. A receiver registered in onStart passes download-complete
 * broadcasts to the view model that drives the notes section.
 */
package com.galridex.reader.activity

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.models.LiveClassResource
import com.galridex.reader.models.LiveClassResponse
import com.galridex.reader.utility.AppUtils
import api.ApiClient
import app.chat.DownloadNotesSection
import app.chat2.LiveClassViewModel2
import databinding.ActivityDyteLiveClassBinding
import resources.ColorRes
import resources.LayoutRes
import resources.StringRes
import java.util.Timer

class DyteLiveClassActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDyteLiveClassBinding
    private lateinit var viewModel: LiveClassViewModel2
    private lateinit var applicationLevel: ApplicationLevel
    private lateinit var itemId: String
    private lateinit var chatToken: String
    private lateinit var adminId: String
    /**
     * These chat settings are only read from the intent here and passed on unchanged to
     * DyteMeetingActivity in startMeetingActivity.
     */
    private var groupChatMessageLimit = 0L
    private var privateChatMessageLimit = 0L
    private var chatEnabled = true
    private var privateChatEnabled = true
    private var userBlockedForChat = false
    private lateinit var courseAssetType: String

    /**
     * Seconds until the class starts. It comes from the intent, is replaced by each classDetail
     * response, is restored from saved state and drops by one on every countdown tick.
     * handleLiveClassResponse reads this field, not the response, to decide on countdown mode.
     */
    private var timeToLive = 0L
    private lateinit var courseId: String
    private lateinit var startDate: String
    private var timer: Timer? = null
    private var countdown: LiveClassCountdownTimer? = null
    /**
     * Set when the activity object is created; saveWatchTimeAndStop measures watch time from this
     * moment.
     */
    private var startedAtMillis: Long = System.currentTimeMillis()
    private var hasStarted = false

    /**
     * Link to the notes PDF from SHOW_DOWNLOAD_NOTES. When the extra is absent it is null, and
     * download clicks do nothing.
     */
    private var showDownloadNotes: String? = null
    private var downloadManager: DownloadManager? = null
    private var downloadReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        downloadManager = getSystemService(DownloadManager::class.java)
        binding =
                DataBindingUtil.setContentView(this, LayoutRes.activity_dyte_live_class)
        viewModel = ViewModelProvider(this).get(LiveClassViewModel2::class.java)
        binding.viewModel = viewModel
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applicationLevel = ApplicationLevel.getInstance()
        // FLAG_SECURE blocks screenshots and screen recording of this window when the app-level
        // setting asks for it.
        if (applicationLevel.isScreenCaptureBlocked()) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // Starts from an empty response with a fresh resource, so the resource!! calls below
        // cannot fail. Its fields are then filled from the extras one by one.
        val liveClassResponse = LiveClassResponse()
        liveClassResponse.resource = LiveClassResource()

        // String templates turn a missing extra into the text "null", so these lateinit fields are
        // always initialised. The same holds for COURSE_ASSET_TYPE and COURSE_ID.
        itemId = "${intent.getStringExtra("ITEM_ID")}"
        chatToken = "${intent.getStringExtra("CHAT_TOKEN")}"
        adminId = "${intent.getStringExtra("ADMIN_ID")}"
        chatEnabled = intent.getBooleanExtra("CHAT_ENABLED", true)
        groupChatMessageLimit = intent.getLongExtra("GROUP_CHAT_MESSAGE_LIMIT", 500L)
        privateChatMessageLimit = intent.getLongExtra("PRIVATE_CHAT_MESSAGE_LIMIT", 100L)
        privateChatEnabled = intent.getBooleanExtra("PRIVATE_CHAT_ENABLED", true)
        userBlockedForChat = intent.getBooleanExtra("USER_BLOCKED_FOR_CHAT", false)
        courseAssetType = "${intent.getStringExtra("COURSE_ASSET_TYPE")}"
        intent.getStringExtra("POST_LIVE_MESSAGE")?.let {
            liveClassResponse.resource!!.postClassMessage = it
        }
        intent.getStringExtra("COURSE_ASSET_TYPE")?.let {
            liveClassResponse.resource!!.courseAssetType = it
        }
        intent.getStringExtra("PRE_LIVE_MESSAGE")?.let {
            liveClassResponse.resource!!.preClassMessage = it
        }
        intent.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN")?.let {
            liveClassResponse.mobileParticipantAuthToken = it
        }

        showDownloadNotes = intent.getStringExtra("SHOW_DOWNLOAD_NOTES")
        // START_DATE is required, and a missing extra throws here. It is shown only in the
        // countdown label for classes more than a day away.
        startDate = intent.getStringExtra("START_DATE")!!
        courseId = "${intent.getStringExtra("COURSE_ID")}"
        liveClassResponse.resource!!.isLive = intent.getBooleanExtra("IS_LIVE", false)
        timeToLive = intent.getLongExtra("TIME_TO_LIVE", 0)
        liveClassResponse.resource!!.streamEnded = intent.getBooleanExtra("IS_STREAM_ENDED", false)
        // The same extra feeds both showDownloadNotes and whiteboardPDFLink; only the second one
        // decides whether the notes section appears.
        intent.getStringExtra("SHOW_DOWNLOAD_NOTES")?.let {
            liveClassResponse.resource!!.whiteboardPDFLink = it
        }

        // Registered before any fetch can be scheduled, so every loaded classDetail reaches
        // handleLiveClassResponse.
        observeViewModel()

        if (!liveClassResponse.resource!!.whiteboardPDFLink.isNullOrEmpty()) {
            setupCompose(binding)
        }
        // Restore state when the activity is recreated
        if (savedInstanceState != null) {
            // Bundle.getBoolean returns false for a missing key, and "is_live" is never saved. A
            // recreated screen therefore never takes the live branch on its first pass.
            liveClassResponse.resource!!.isLive = savedInstanceState.getBoolean("is_live")
            timeToLive = savedInstanceState.getLong("time_to_live")
            liveClassResponse.resource!!.streamEnded = savedInstanceState.getBoolean("is_stream_ended")

        }

        // update UI
        handleLiveClassResponse(liveClassResponse)
    }

    private fun observeViewModel() {
        // Each loaded response first overwrites timeToLive, which throws if the response value is
        // null. It then redraws the screen, which may start a countdown, open the meeting or
        // schedule another poll.
        viewModel.classDetail.observe(this) {
            it?.apply {
                this@DyteLiveClassActivity.timeToLive = timeToLive!!
                handleLiveClassResponse(this)
            }
        }
        // A true isBusy value is treated as a failure and shows a short localized error toast;
        // false shows nothing.
        viewModel.isBusy.observe(this) {
            if (it) {
                Toast.makeText(
                        this,
                        applicationLevel.getLocalizedString(
                                StringRes.somethingwentwrong,
                                "somethingwentwrong"
                        ),
                        Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun fetchLiveClass() {
        // Loads only when ensureLoggedIn returns true. Otherwise no response arrives, and the
        // polling chain that called this stops.
        if (ApiClient.ensureLoggedIn()) {
            viewModel.loadClassDetail(courseId, itemId)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Reports watch time before the countdown and the receiver are released.
        saveWatchTimeAndStop()
        countdown?.cancel()
        // Unregisters the receiver from the last onStart. onStop leaves it registered while the
        // screen is hidden.
        downloadReceiver?.let { unregisterReceiver(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // "is_live" stays unsaved: a live class has opened the meeting above this screen, and a
        // restored live state would open it again.
        outState.putLong("time_to_live", timeToLive)
        // Uses the latest loaded response first. It falls back to the launching extra when nothing
        // has loaded yet or the response has no resource.
        outState.putBoolean("is_stream_ended", viewModel.classDetail.value?.resource?.streamEnded
                ?: intent.getBooleanExtra("IS_STREAM_ENDED", false))
    }

    override fun onStart() {
        super.onStart()
        registerDownloadReceiver()

    }

    private fun registerDownloadReceiver() {
        // One receiver at a time: the one from an earlier start is replaced.
        downloadReceiver?.let { unregisterReceiver(it) }
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // -1 marks a broadcast without a download id; the id is passed to the view model
                // as it is.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                viewModel.queryDownloadStatus(context, downloadId)
            }
        }
        AppUtils.registerReceiverCompat(
                this,
                downloadReceiver!!,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                true
        )
    }

    private fun setupCompose(binding: ActivityDyteLiveClassBinding) {
        binding.downloadNotesComposeView.apply {
            visibility = View.VISIBLE
            // Disposes the composition when the view tree's lifecycle is destroyed, which happens
            // along with this activity.
            setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                // collectAsStateWithLifecycle collects only while the lifecycle is at least
                // STARTED, so download progress updates only while the screen is visible.
                val downloadState by viewModel.downloadStateFlow.collectAsStateWithLifecycle()
                DownloadNotesSection(
                        modifier = Modifier,
                        downloadNotesUiState = downloadState,
                        onDownloadClick = {
                            if (getShowDownloadNotes() != null) {
                                // The link is read again at click time, and a null link means the
                                // click is ignored. The label "notes" and the item id are passed
                                // with it.
                                viewModel.downloadNotesAfterDelay(
                                        this@DyteLiveClassActivity, getShowDownloadNotes()!!, "notes",
                                        itemId = itemId
                                )
                            }
                        }
                )
            }
        }

    }
    override fun onStop() {
        super.onStop()
    }



    /**
     * Passes on this screen's course, item and chat settings together with the participant token.
     * Request code 1 links the result to onActivityResult.
     */
    private fun startMeetingActivity(authToken: String) {
        val intent = Intent(
                this@DyteLiveClassActivity,
                DyteMeetingActivity::class.java
        )
        intent.putExtra("COURSE_ID", courseId)
        intent.putExtra("ITEM_ID", itemId)
        intent.putExtra("CHAT_TOKEN", chatToken)
        intent.putExtra("ADMIN_ID", adminId)
        intent.putExtra("GROUP_CHAT_MESSAGE_LIMIT", groupChatMessageLimit)
        intent.putExtra("PRIVATE_CHAT_MESSAGE_LIMIT", privateChatMessageLimit)
        intent.putExtra("CHAT_ENABLED", chatEnabled)
        intent.putExtra("PRIVATE_CHAT_ENABLED", privateChatEnabled)
        intent.putExtra("USER_BLOCKED_FOR_CHAT", userBlockedForChat)
        intent.putExtra("DYTE_PARTICIPANT_AUTH_TOKEN", authToken)
        intent.putExtra("COURSE_ASSET_TYPE", courseAssetType)

        startActivityForResult(intent, 1)
    }

    /**
     * Inner class, because each tick and the finish update this activity's binding, its timeToLive
     * field and its fetch.
     */
    private inner class LiveClassCountdownTimer(millisInFuture: Long, countDownInterval: Long) :
            CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {

            // Flags the course contents screen for a refresh, swaps the countdown texts for the
            // message text and asks for fresh class details.
            CourseTocActivity2.refreshRequired = true
            binding.statusText.visibility = View.GONE
            binding.timerText.visibility = View.GONE

            binding.messageText.visibility = View.VISIBLE
            fetchLiveClass()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Worked example: 3725000 ms gives 3725 s, so seconds 5, minutes 62 % 60 = 2 and hours
            // 1. After padding below, the display reads 01h:02m:05s.
            var seconds = "" + (millisUntilFinished / 1000).toInt() % 60
            var minutes = "" + (millisUntilFinished / (1000 * 60) % 60).toInt()
            var hours = "" + (millisUntilFinished / (1000 * 60 * 60) % 24).toInt()

            if ((millisUntilFinished / 1000).toInt() % 60 < 10) {
                seconds = "0" + (millisUntilFinished / 1000).toInt() % 60
            }

            if ((millisUntilFinished / (1000 * 60) % 60).toInt() < 10) {
                minutes = "0" + (millisUntilFinished / (1000 * 60) % 60).toInt()
            }
            // Zero hours becomes "00" and single digits get a leading zero. Any full days are
            // dropped by % 24, and countdowns start only for one day or less.
            if ((millisUntilFinished / (1000 * 60 * 60) % 24).toInt() == 0) {
                hours = "00"
            } else if ((millisUntilFinished / (1000 * 60 * 60) % 24).toInt() < 10) {
                hours = "0" + (millisUntilFinished / (1000 * 60 * 60) % 24).toInt()
            }

            // Keeps the field in step with the display, so a state save during the countdown
            // restores the remaining seconds rather than the starting value.
            timeToLive -= 1
            binding.timerText.text = "$hours" + "h:" + minutes + "m:" + seconds + "s"
        }
    }

    private fun startCountdown(timeToLive: Long) {
        // Converts seconds to milliseconds and ticks once per second. For example, 90 becomes a
        // 90000 ms timer.
        // A new countdown replaces the running one.
        countdown?.cancel()
        countdown = LiveClassCountdownTimer(timeToLive * 1000, 1000)
        countdown!!.start()
    }

    /**
     * Branch order matters. An ended stream wins over everything, a positive timeToLive wins over
     * isLive, and isLive is checked only after that. For example, streamEnded false, timeToLive
     * 120 and isLive true still shows the countdown. A null resource does nothing, while a null
     * streamEnded, or a null isLive when that branch is reached, throws.
     */
    private fun handleLiveClassResponse(liveClassResponse: LiveClassResponse) {

        liveClassResponse.resource?.let {

            // Stream ended
            if (it.streamEnded!!) {

                binding.liveClassInfoLayout.isVisible = true
                binding.timerText.isVisible = false

                // An empty post-class message falls back to the localized default in statusText.
                // Otherwise the custom text goes into messageText, and statusText keeps its
                // current visibility.
                if (liveClassResponse.resource!!.postClassMessage!!.isEmpty()) {
                    binding.statusText.text = applicationLevel.getLocalizedString(
                        StringRes.post_live_class_message,
                        "post_live_class_message"
                    )
                    binding.statusText.isVisible = true
                } else {
                    binding.messageText.text = liveClassResponse.resource!!.postClassMessage
                }

            }
            else if (timeToLive > 0L) {


                // Countdown mode
                binding.liveClassInfoLayout.isVisible = true

                // 3600 * 24 is one day in seconds. A value of 90000 shows the start date with no
                // timer, while 86400 or less starts the ticking countdown.
                if (timeToLive > 3600 * 24L) {
                    binding.statusText.text = applicationLevel.getLocalizedString(
                        StringRes.live_class_timer_label,
                        "live_class_timer_label",
                        startDate
                    )
                    binding.timerText.isVisible = false
                } else {
                    binding.statusText.text = applicationLevel.getLocalizedString(
                        StringRes.time_to_go_live,
                        "time_to_go_live"
                    )
                    binding.timerText.isVisible = true
                    startCountdown(timeToLive)
                }

                binding.messageText.text = it.preClassMessage

            }

            else if (it.isLive!!) {


                // LIVE
                val authToken = liveClassResponse.mobileParticipantAuthToken

                // A null or empty token means the meeting cannot be joined yet, so the details are
                // requested again after 5 seconds.
                if (!authToken.isNullOrEmpty()) {
                    startMeetingActivity(liveClassResponse.mobileParticipantAuthToken!!)
                } else {
                    // The no-argument Handler uses the current thread's looper, which is the main
                    // thread here.
                    Handler().postDelayed(
                            {
                                fetchLiveClass()

                            },
                            5000
                    )
                }
            }

            else {

                // Reached only when timeToLive is 0 or negative. Both branches show the same
                // pre-live message and poll after 5 seconds.
                if (timeToLive == 0L ) {
                    // Pre-live

                    binding.liveClassInfoLayout.isVisible = true
                    binding.timerText.isVisible = false

                    binding.statusText.text = applicationLevel.getLocalizedString(
                            StringRes.pre_live_class_message,
                            "pre_live_class_message"
                    )
                    binding.statusText.isVisible = true

                    binding.messageText.text = it.preClassMessage

                    // Each response runs this method again, so the 5-second delay repeats until
                    // the class is live or ended, or a countdown begins.
                    Handler().postDelayed(
                            {
                                fetchLiveClass()


                            },
                            5000
                    )
                } else {
                    binding.liveClassInfoLayout.isVisible = true
                    binding.timerText.isVisible = false

                    binding.statusText.text = applicationLevel.getLocalizedString(
                            StringRes.pre_live_class_message,
                            "pre_live_class_message"
                    )
                    binding.statusText.isVisible = true

                    binding.messageText.text = it.preClassMessage

                    Handler().postDelayed(
                            {
                                fetchLiveClass()
                            },
                            5000
                    )
                }
            }
        }
    }



    /**
     * Read by the download click in setupCompose at the moment of the click.
     */
    fun getShowDownloadNotes(): String? {
        return showDownloadNotes
    }

    fun saveWatchTimeAndStop() {
        if (hasStarted) {
            // Counts whole seconds since startedAtMillis, rounding down; for example, 90500 ms
            // gives 90.
            val watchTime = ((System.currentTimeMillis() - startedAtMillis) / 1000).toInt()
            viewModel.updateWatchTime(courseId, itemId, watchTime)
            timer?.cancel()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK from the meeting closes this screen as well. RESULT_CANCELED keeps it open and
        // shows a fixed ended text in white.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish()
        } else if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            binding.statusText.isVisible = true

            binding.statusText.text = "Live class has ended"

            binding.statusText.setTextColor(ContextCompat.getColor(this, ColorRes.white))
        } else {
            // Any other result code or request code hides messageText.
            binding.messageText.isVisible = false
        }
    }

}
