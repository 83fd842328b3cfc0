/*
 * Plays a course item, live session or standalone video inside a fragment, driven entirely by the
 * host activity's intent and its saved bundle. onCreateView reads that intent in
 * parseIntentExtras, which fills the caption and quality lists, flags and layout before any player
 * exists. The lifecycle callbacks then build the ExoPlayer in initializePlayer and tear it down in
 * releasePlayer, carrying position, item index, track parameters and ad state between builds. A
 * Player.Listener starts and stops the per-minute timers that record watch time and move the
 * watermark. Control-view events pick quality, captions or speed, or leave for the next or
 * previous item through a package-local broadcast before finishing the host.
 */
package com.galridex.reader.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.util.Pair
import android.view.Display
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.lifecycle.ViewModelProvider
import app.membership.BaseAppFragment
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.ext.ima.ImaServerSideAdInsertionMediaSource
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.ErrorMessageProvider
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.google.firebase.analytics.FirebaseAnalytics
import com.galridex.reader.R
import com.galridex.reader.activity.CourseTocActivity2
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.customviews.GraphyStyledPlayerControlView
import com.galridex.reader.customviews.GraphyStyledPlayerView
import com.galridex.reader.entities.FiltersEntity
import com.galridex.reader.fragments.ExoPlayerOptionsSheet as PlayerOptionsBottomSheet
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.CourseCompletionTask
import com.galridex.reader.utility.CourseDecryptManager
import com.galridex.reader.utility.AppConfig as ApiUrls
import com.galridex.reader.utility.SessionUtility
import databinding.FragmentVideoPlayerBinding
import kotlinx.coroutines.delay
import listeners.CourseCompletionCallback as PlaybackCallback
import api.ApiClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import player.DownloadTracker
import player.IntentUtil
import player.PlayerUtil
import app.chat2.WebinarPollViewModel
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch

class VideoPlayerFragment : BaseAppFragment(), GraphyStyledPlayerControlView.EventListener,
    CaptionsDialogFragment.Listener, PlaybackSpeedDialogFragment.Listener, ItemCompletionDialogFragment.Listener,
    PlaybackCallback, VideoQualityDialogFragment.Listener {

    private val fontFamily = FontFamily(Font(R.font.roboto_medium_numbers, FontWeight.Medium))
    /**
     * One style shared by the Compose time label, the Go Live button and the static watermark
     * text, so all three render alike.
     */
    val textStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = fontFamily,
        letterSpacing = 0.015.em,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
    )

    lateinit var binding: FragmentVideoPlayerBinding
    lateinit var exoPlayerActivity: Host
    /**
     * True only between startPlaybackTracking and stopPlaybackTracking; it stops the minute timers
     * being scheduled twice, and onNextItem and saveProgressOnStop count time only while it is
     * set.
     */
    private var isSessionActive = false
    /**
     * Filled from VIDEO_DURATION for course items; onNextItem compares watched time against it,
     * and zero turns the forced-completion check off.
     */
    private var videoDuration = 0
    /**
     * Survives player rebuilds: it comes from the saved bundle or defaults, is applied to every
     * new player, and is read back from the player on release.
     */
    private var trackSelectionParams: DefaultTrackSelector.Parameters? = null
    private var adsLoader: AdsLoader? = null
    /**
     * Rebuilt by every buildMediaSourceFactory call; on release its state goes into adsLoaderState
     * so the next build can carry on from it.
     */
    private var serverSideAdsLoader: ImaServerSideAdInsertionMediaSource.AdsLoader? = null

    /**
     * Set in onAttach and cleared in onDetach, so the many context?.let calls do nothing once the
     * fragment is detached.
     */
    private var context: Context? = null
    /**
     * Reused by the minute timer for non-course videos; each tick overwrites videoId and time
     * before posting.
     */
    var sessionParams: HashMap<String, String> = HashMap()
        private set
    /**
     * A cancelled java.util.Timer cannot schedule again, which is why startPlaybackTracking makes
     * a new Timer on every start.
     */
    private var sessionTimer: Timer? = null
    private var sessionTimerTask: TimerTask? = null
    private var watermarkTimer: Timer? = null
    private var watermarkTask: TimerTask? = null
    /**
     * Obtained from the host activity's ViewModelProvider, so it outlives this fragment's view and
     * is shared at activity scope.
     */
    private lateinit var exoPlayerViewModel: WebinarPollViewModel

    /**
     * The screen that hosts the player (ExoPlayerActivity, LargeScaleWebinarActivity): the state it
     * kept for the player, its full-screen mode, and whether full screen was asked for.
     */
    abstract class Host : AppCompatActivity() {
        abstract fun getSavedBundle(): Bundle?
        abstract fun hideSystemUi()
        abstract fun isFullScreenRequested(): Boolean
    }

    companion object WebinarFragmentFactory {
        // Saved instance state keys.
        private const val KEY_TRACK_SELECTION_PARAMETERS = "track_selection_parameters"
        /**
         * These keys are written by saveState and read back in parseIntentExtras from the host's
         * getSavedBundle; both sides must use the same names.
         */
        private const val KEY_POSITION = "position"
        private const val KEY_AUTO_PLAY = "auto_play"
        private const val KEY_ITEM_INDEX = "item_index"

        /**
         * Arguments are empty; every input the player uses is read from the host activity's intent
         * instead.
         */
        fun create(): VideoPlayerFragment {
            val fragment = VideoPlayerFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.context = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentVideoPlayerBinding.inflate(inflater, container, false)

        // The host must extend Host; any other activity makes this cast throw a
        // ClassCastException.
        exoPlayerActivity = activity as Host

        // Must run after the binding is inflated, because it takes playerView, the container and
        // the watermark view from it.
        parseIntentExtras()

        return binding.rootLayout
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both calls check for null first, so running them after onStop has already released
        // things does no harm.
        releaseAdView()
        stopPlaybackTracking()
    }

    private fun onBackPressed() {
        // On tablets, leaving a full (non-sample) course item reopens the course contents screen
        // instead of just closing the player.
        if (AppUtils.isTablet(context) && !courseId.isEmpty() && !isSample) {
            openCourseToc()
            return
        }
        exoPlayerActivity.finish()
    }

    private fun openCourseToc(){
        // The contents screen is started with an empty title and IS_SAMPLE false; the host is
        // finished first so the player does not stay underneath it.
        val intent = Intent(context, CourseTocActivity2::class.java)
        intent.putExtra("IS_DOWNLOADED", isDownloaded)
        intent.putExtra("IS_ITEM_DOWNLOADABLE", isDownloadable)
        intent.putExtra("TITLE", "")
        intent.putExtra("COURSE_ID", courseId)
        intent.putExtra("COURSE_TYPE", courseType)
        intent.putExtra("IS_SAMPLE", false)
        exoPlayerActivity.finish()
        startActivity(intent)
    }

    override fun onError(message: String?) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    override fun onDetach() {
        super.onDetach()
        context = null
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // screenCastDetected is only ever set to true, so once a cast display is found the player
        // is never built again for this fragment.
        if (screenCastDetected){
            return
        }

        // A cast display appearing while paused is caught here on return; playback stops and the
        // error dialog from checkScreenCast finishes the host.
        if (getAppSettings().isScreenCaptureBlocked() && checkScreenCast()) {
            exoPlayer?.stop()
            return
        }

        // From API 24 the player is built in onStart so it keeps playing while visible but not
        // resumed, as in multi-window; older versions build it here. A null player on newer
        // versions also gets rebuilt here.
        if (Util.SDK_INT <= 23 || exoPlayer == null) {
            initializePlayer()
            playerView?.onResume()
        }

        if (!isLiveSession){
            if (isCourseItem){
                // Validity is re-read on every resume; a null result leaves the expiry check off,
                // so minute ticks do not count it down.
                remainingCourseTime = getSessionUtility().getCourseValidity(courseId)
                if (remainingCourseTime != null) {
                    isExpiryCheckEnabled = true
                }
                // The player may have just been rebuilt at normal speed, so a speed the user
                // picked earlier is applied again.
                if (speedChanged){
                    onSpeedSelected(playbackSpeed)
                }
            }
            startPlaybackTracking()
        }

    }


    override fun onStart() {
        super.onStart()

        if (screenCastDetected){
            return
        }

        if (Util.SDK_INT > 23) {
            initializePlayer()
            playerView?.onResume()
        }
    }

    override fun onStop() {
        super.onStop()

        // Runs before releasePlayer, because it reads the live player position and does nothing
        // once exoPlayer is null.
        saveProgressOnStop()

        if (Util.SDK_INT <= 23) {
            playerView?.onPause()
            releasePlayer()
        }

        if (!isLiveSession) {
            // The expiry check runs at most once per resume: it is switched off here and turned on
            // again only by the next onResume.
            if (isCourseItem && isExpiryCheckEnabled) {
                remainingCourseTime?.let { remainingTime ->
                    isExpiryCheckEnabled = false
                    if (AppUtils.isCourseExpired(context, courseId, remainingTime)) {
                        // An expired course is saved with its remaining time, or 0 if that was
                        // cleared, and the shared preference flag marks it expired.
                        getSessionUtility().saveCourseValidity(courseId, remainingCourseTime ?: 0, false)
                        AppPreferences.isExpired = true
                    }
                }
            }

            stopPlaybackTracking()
        }

        if (Util.SDK_INT > 23) {
            playerView?.onPause()
            releasePlayer()
        }
        // Clears keep-screen-on so the display may sleep once the player is gone.
        exoPlayerActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        exoPlayerViewModel = ViewModelProvider(requireActivity()).get(WebinarPollViewModel::class.java)
        initEmptyState()

        // Read once per view; startPlaybackTracking then shows the fixed email overlay instead of
        // the moving watermark.
        if (getSessionUtility().getResponseFlag("showStaticWaterMark")) {
            showStaticWatermark = true
        }
        setupComposeControls()
    }

    private fun setupComposeControls() {
        val composeContainer = binding.composeControls
        composeContainer.visibility = View.VISIBLE
        // The composition is disposed with the view tree's lifecycle, so the one-second loop below
        // stops when the view is destroyed.
        composeContainer.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        composeContainer.setContent {
            // For a live stream the default position is the live edge, so this jumps back to live.
            ComposeControls(onGoLive = { exoPlayer?.seekToDefaultPosition() })
        }
    }

    @Composable
    private fun ComposeControls(onGoLive: () -> Unit) {
        var isPlaying by remember { mutableStateOf(false) }
        var timeText by remember { mutableStateOf("0:00") }

        // Refreshes the position label while a player is attached
        LaunchedEffect(exoPlayer) {
            while (true) {
                exoPlayer?.let { player ->
                    isPlaying = player.isPlaying
                    // "Live" shows only while a live item is actually playing; a paused live
                    // stream shows its position and the Go Live button.
                    timeText = if (player.isCurrentMediaItemLive && isPlaying) {
                        "Live"
                    } else {
                        // Position in whole seconds as minutes and two-digit seconds: 125000 ms
                        // gives 125 s, shown as "2:05".
                        val seconds = player.currentPosition / 1000
                        "%d:%02d".format(seconds / 60, seconds % 60)
                    }
                }
                delay(1000L)
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(horizontal = 16.dp)
                .height(40.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label text doubles as the mode switch, so the red dot and the Go Live button
            // never appear together.
            if (timeText == "Live") {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFFA4D56))
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(text = "Live", color = Color.White, style = textStyle)
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = timeText, color = Color.White, style = textStyle)
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF878C90))
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Button(
                        onClick = onGoLive,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color.Transparent,
                            contentColor = Color.White
                        ),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        Text(text = "Go Live", style = textStyle)
                    }
                }
            }
        }
    }

    private var hasError = false
    private var isAudio = false
    private var allowDiscussion = true
    private var isNavigatingAway = false
    private var isCompleted = false
    private var forceVideoCompletion = false
    private var isSample = false
    private var allowWatermark = true
    private var showStaticWatermark = false
    private var isDownloadable = false
    private var liveClassItemId: String? = null

    private var selectedCaptionLabel: String? = null
    private var screenCastDetected = false

    private fun checkScreenCast(): Boolean {
        val displayCount = context?.let { DisplayManagerCompat.getInstance(it).displays.size }
        // Only more than one display can mean a cast; a single built-in screen skips the scan and
        // returns false.
        if (displayCount!! > 1) {
            val displays = DisplayManagerCompat.getInstance(context!!).displays
            var screenCastInfo = ""

            for (display in displays) {
                if (display.state == Display.STATE_ON) {
                    // A display that is on counts as cast unless its name contains "Built-in" or
                    // equals one of the two known internal names, ignoring case.
                    val isScreenCast = !(display.name.contains(
                        "Built-in",
                        false
                    ) ||
                            display.name.equals(
                                "Digital Pen off-screen display",
                                ignoreCase = true
                            ) ||
                            display.name.equals("screencap", ignoreCase = true))
                    if (isScreenCast) {
                        screenCastDetected = true
                        // Each cast display name is added after a comma, so the list always starts
                        // with a comma.
                        screenCastInfo =
                            screenCastInfo + "," + display.name
                    }
                }

            }
            if (screenCastDetected) {
                val message =
                    getString(R.string.screen_cast_alert, screenCastInfo.substring(1))
                showErrorDialog(message)
                return true
            }
        }

        return false
    }

    private fun initEmptyState() {

    }

    private fun handleCourseExpired(){
        // Called on the UI thread once offline ticks bring the remaining time to zero or below; if
        // the course turns out not expired, only the repeated check is switched off.
        if (AppUtils.isCourseExpired(context, courseId, remainingCourseTime!!)) {
            Toast.makeText(context, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show()
            val intent = Intent(context, HomeActivity::class.java)
            // CLEAR_TASK with NEW_TASK drops every screen in the task, so Back from the library
            // cannot return to the expired item.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("GO_TO_TAB", "LIBRARY")
            startActivity(intent)
            exoPlayerActivity.finish()
        } else {
            isExpiryCheckEnabled = false
        }
    }

    private fun releaseAdView() {
        // Only the client-side loader is released here; releasePlayer just detaches it, so this is
        // the one place it is freed and its ad views cleared.
        if (adsLoader != null) {
            adsLoader?.release()
            adsLoader = null
            if (playerView!!.adViewGroup != null) {
                playerView!!.adViewGroup!!.removeAllViews()
            }
        }
    }

    private fun parseIntentExtras(){

        // Both values are in milliseconds: with the default 10 s shown and 10 s gap, the watermark
        // is visible for 10000 ms in every 20000 ms.
        watermarkDuration = getSessionUtility().getResponseInt("videoWatermarkDuration", 10) * 1000
        watermarkPeriod =
            watermarkDuration + getSessionUtility().getResponseInt("videoWatermarkTimeInterval", 10) * 1000

        val intent = exoPlayerActivity.intent

        if (intent.hasExtra("HLS")){
            isHls = true
        }

        // Empty means no preferred quality; applyPreferredResolution then changes nothing.
        preferredResolution = intent.getStringExtra("PREFERRED_RESOLTION") ?: ""

        val isLinkItem: Boolean
        // COURSE_ID picks the course branch, which reads far more extras; any other intent is a
        // plain video with no start position.
        if (intent.hasExtra("COURSE_ID")) {
            isCourseItem = true
            isLiveSession = intent.getBooleanExtra("is_live_session", false)
            itemId = intent.getStringExtra("ITEM_ID") ?: ""
            itemIndexType = intent.getStringExtra("INDEX")
            courseId = intent.getStringExtra("COURSE_ID") ?: ""
            courseType = intent.getStringExtra("COURSE_TYPE")
            itemTitle = intent.getStringExtra("ITEM_TITLE")
            // SEEK_TO is in seconds and the player needs milliseconds: 90 becomes 90000.
            seekPosition = intent.getLongExtra("SEEK_TO", 0) * 1000
            isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false)

            if (intent.hasExtra("LIVE_CLASS_ITEM_ID"))
                liveClassItemId = intent.getStringExtra("LIVE_CLASS_ITEM_ID")

            isLinkItem = if (intent.hasExtra("IS_LINK"))
                intent.getBooleanExtra("IS_LINK", false)
            else
                false

            // An error extra stops parsing here, before playerView and the other views are set;
            // hasError makes initializePlayer return false, so no player is built and OK on the
            // dialog sends Back.
            if (intent.hasExtra("ERROR_MESSAGE")) {
                hasError = true
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage(intent.getStringExtra("ERROR_MESSAGE"))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                            dialog.dismiss()
                            exoPlayerActivity.onBackPressed()
                        }
                        .show()
                }
                return
            }


            if (intent.hasExtra("CAPTIONS")) {
                captionOptions = ArrayList()
                try {
                    val captions = JSONArray(intent.getStringExtra("CAPTIONS"))
                    if (captions.length() > 0) {
                        hasCaptions = true
                        // The first caption entry is a "turn off" choice with an empty key and
                        // label from the localized string, so the dialog always offers switching
                        // captions off.
                        val turnOffCC = FiltersEntity()
                        turnOffCC.languageKey = ""
                        turnOffCC.label = getAppSettings().getLocalizedString(R.string.turn_off_captions, "turn_off_captions")
                        turnOffCC.setChecked(false)
                        captionOptions?.add(turnOffCC)
                        val len = captions.length()
                        for (j in 0 until len) {
                            val caption = captions.getJSONObject(j)
                            val ccEntity = FiltersEntity()
                            val label = caption.getString("label")
                            // Each caption URL is the API base, the item id and the file path from
                            // the JSON, and that URL becomes the option's key.
                            val fileUrl = ApiUrls.getApiUrl("BASE_URL") + "publicapis/videos/" + itemId +
                                    "/caption/get/" +caption.getJSONObject("file").getString("path")
                            ccEntity.languageKey = fileUrl
                            ccEntity.label = label
                            ccEntity.setChecked(caption.optBoolean("default"))
                            // The caption flagged default becomes the starting caption; if several
                            // are flagged, the last one wins.
                            if (caption.optBoolean("default")) {
                                captionUri = fileUrl
                                selectedCaptionLabel = label
                            }
                            captionOptions?.add(ccEntity)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            // Always set to a list for course items, even when empty, so later code may add to it;
            // plain videos keep it null.
            qualityOptions = ArrayList()

            if (intent.hasExtra("VIDEO_FILES")) {
                val defaultQuality = intent.getStringExtra("KEY") ?: ""
                hasVideoFiles = true

                try {

                    // VIDEO_FILES maps each quality label to a URL; entries that are empty or the
                    // text "null" are skipped, and a bad entry skips only itself.
                    val videoFiles = JSONObject(intent.getStringExtra("VIDEO_FILES"))

                    val keys = videoFiles.keys()
                    while (keys.hasNext()) {
                        val quality = keys.next()
                        try {
                            val url = videoFiles.getString(quality)
                            if (url.isEmpty() || url.equals("null", ignoreCase = true))
                                continue

                            val filtersEntity = FiltersEntity()
                            filtersEntity.label = quality
                            filtersEntity.languageKey = url
                            // Only the label equal to the KEY extra starts checked; with no match
                            // none is checked.
                            filtersEntity.setChecked(quality == defaultQuality)
                            qualityOptions?.add(filtersEntity)
                        } catch (e: JSONException) {
                            continue
                        }

                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }


            if (intent.hasExtra("FROM_NOTIFICATION")){
                // A launch from a notification may find no decrypt manager; one is built from the
                // download folder, the account folder and the course id. isFromNotification is set
                // only in that case and changes where next and previous lead.
                if (CourseDecryptManager.instance == null){
                    val coursePath = getSessionUtility().getDownloadPath("") + File.separator + getSessionUtility().getEmail2() + File.separator + courseId
                    CourseDecryptManager.fromPath(courseId, coursePath)
                    isFromNotification = true
                }
            }

            if (intent.hasExtra("IS_ITEM_DOWNLOADED"))
                isItemDownloaded = intent.getBooleanExtra("IS_ITEM_DOWNLOADED", false)

            if (intent.hasExtra("IS_AUDIO"))
                isAudio = intent.getBooleanExtra("IS_AUDIO", false)

            if (intent.hasExtra("IS_ITEM_DOWNLOADABLE"))
                isDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false)

            if (intent.hasExtra("ALLOW_DISCUSSION"))
                allowDiscussion = intent.getBooleanExtra("ALLOW_DISCUSSION", true)

            // These flags drive the next-button label and the branches of onNextItem.
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false)

            forceVideoCompletion = intent.getBooleanExtra("FORCE_VIDEO_COMPLETION", false)

            isSample = intent.getBooleanExtra("IS_SAMPLE", false)

            allowWatermark = intent.getBooleanExtra("ALLOW_WATER_MARK", true)

            videoDuration = intent.getIntExtra("VIDEO_DURATION", 0)

        } else {
            // Non-course items start from the beginning and never read captions or quality lists
            // from the intent.
            seekPosition = 0
            isCourseItem = false
            itemId = intent.getStringExtra("ITEM_ID") ?: ""
            itemType = intent.getStringExtra("ITEM_TYPE")
            itemTitle = intent.getStringExtra("ITEM_TITLE")
            isLinkItem = false
        }

        dataSourceFactory = PlayerUtil.getDataSourceFactory(context)

        // Portrait height is a 16:9 box at full width, never under 200 px: 1080 px wide gives 1080
        // * 9 / 16 = 607.
        playerHeight = resources.displayMetrics.widthPixels * 9 / 16
        if (playerHeight < 200) {
            playerHeight = 200
        }

        playerContainer = binding.playerContainer
        watermarkTextView = binding.watermarkText
        playerView = binding.playerView
        playerView!!.setErrorMessageProvider(PlayerErrorMessageProvider())
        playerView!!.requestFocus()

        if (getAppSettings().isScreenCaptureBlocked()) {
            // FLAG_SECURE keeps the window out of screenshots and recordings; the cast check then
            // stops setup before the player view is configured.
            exoPlayerActivity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)

            if (checkScreenCast()){
                return
            }
        }

        updateLayoutForOrientation()

        if (!isSample) {

            val phone = getSessionUtility().getUserJsonString("phone")!!

            // With a phone on record the watermark shows phone above email over two lines;
            // otherwise just the email.
            if (phone.isEmpty()) {
                watermarkTextView!!.text =
                    getSessionUtility().getEmailWithoutOrgPrefix()
            } else {
                watermarkTextView!!.text = Html.fromHtml(
                    "<p>" + phone + "<br>" +
                            getSessionUtility().getEmailWithoutOrgPrefix() + "</p>"
                )
            }
        }

        // True in any orientation other than landscape; the same value goes to the controls and
        // setFullScreen.
        val isFullscreen = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        val isOfflineItem =
           isCourseItem && !isLiveSession && (isDownloaded || isItemDownloaded || AppUtils.isCourseTypeOffline(courseType))

        // Matches the first branch of onNextItem: the button reads complete-and-continue only when
        // pressing it records completion.
        val nextItemLabel = if (!isCompleted && !isSample && !AppUtils.isCourseTypeOffline(courseType))
            getAppSettings().getLocalizedString(R.string.complete_and_continue, "complete_and_continue")
        else
            getAppSettings().getLocalizedString(R.string.next_item, "next_item")

        // For HLS the controls are hidden while the listener is set and shown again after the
        // labels are in place.
        if (isHls) playerView!!.hideControls()

        playerView!!.setPlayerEventsListener(
            this,
            isFullscreen,
            isOfflineItem,
            isLinkItem,
            itemTitle,
            isAudio,
            hasCaptions,
            (qualityOptions?.size ?: 0) > 0,
            isHls
        )

        playerView!!.setFullScreen(isFullscreen)

        playerView!!.setNextPrevButtonLabel(
            nextItemLabel,
            getAppSettings().getLocalizedString(R.string.prev_item, "prev_item")
        )

        if (isHls) playerView!!.showPlayerControls()

        if (!courseId.isEmpty()) {
            // The INDEX extra decides which navigation buttons are disabled; "disable" turns off
            // both, and any other value leaves both enabled.
            when (itemIndexType) {
                "first" -> playerView!!.disableNext()
                "last" -> playerView!!.disablePrev()
                "disable" -> {

                    playerView!!.disableNext()
                    playerView!!.disablePrev()
                }

                else ->{
                    if (isSample) playerView!!.showPlayerControls()
                }
            }
        } else {
            // Standalone videos always show their controls.
            playerView!!.showPlayerControls()
        }

        playerView!!.hideRestart()
        playerView!!.showNextButton()
        playerView!!.showPrevButton()


        val savedInstanceState = exoPlayerActivity.getSavedBundle()
        if (savedInstanceState != null) {
            // A saved bundle restores track parameters, item index, position and ad state; without
            // one, default track parameters are built.
            trackSelectionParams = savedInstanceState.getBundle(KEY_TRACK_SELECTION_PARAMETERS)?.let {
                DefaultTrackSelector.Parameters.CREATOR.fromBundle(it)
            }
            playWhenReady = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            currentItemIndex = savedInstanceState.getInt(KEY_ITEM_INDEX)
            seekPosition = savedInstanceState.getLong(KEY_POSITION)
            val adsLoaderStateBundle = savedInstanceState.getBundle("server_side_ads_loader_state")
            if (adsLoaderStateBundle != null) {
                adsLoaderState = ImaServerSideAdInsertionMediaSource.AdsLoader.State.CREATOR.fromBundle(adsLoaderStateBundle)
            }
        } else {
            trackSelectionParams = context?.let { DefaultTrackSelector.ParametersBuilder(it).build() }
        }

        // A zero position means start from the default position rather than seeking to 0, so
        // clearStartPosition unsets the item index.
        if (seekPosition == 0L){
            clearStartPosition()
        }

        // Playback always starts on its own, whatever play-when-ready value was restored above.
        playWhenReady =  true
        val firebaseAnalytics = context?.let { FirebaseAnalytics.getInstance(it)  }

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Video Player Screen")
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, getSessionUtility().getEmailWithoutOrgPrefix())
        firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)

        scaleDetector = context?.let { ScaleGestureDetector(it, ScaleListener(this)) }

        binding.playerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null) {
                    scaleDetector!!.onTouchEvent(event)
                }
                // Returning false lets the player view still handle taps; the scale detector only
                // watches the same events.
                return false
            }
        })

    }

    fun showToastFromResource(stringId: Int) {
        showToast(getString(stringId))
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    private fun showErrorDialog(errorMessage: String) {
        context?.let {
            AlertDialog.Builder(it)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    onErrorDialogOk(dialog)
                }
                .show()
        }
    }

    fun updateLayoutForOrientation() {
        // Portrait gets the fixed 16:9 height; landscape fills the screen and hides the system
        // bars through the host.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

            exoPlayerActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, playerHeight
            )
            playerContainer!!.layoutParams = layoutParams
            playerView!!.setFullScreen(true)
            playerView!!.setControllerViewForPortrait()
        } else {
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            playerContainer!!.layoutParams = layoutParams
            playerView!!.setFullScreen(false)
            playerView!!.setControllerViewForLandscape()
            exoPlayerActivity.hideSystemUi()
        }
    }

    private fun hideWatermark() {
        watermarkTextView!!.visibility = View.INVISIBLE
    }

    private fun setupStaticWatermark() {
        val composeContainer = binding.staticWatermark
        composeContainer.visibility = View.VISIBLE
        composeContainer.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        composeContainer.setContent {
            MaterialTheme {
                Text(
                    text = getSessionUtility().getEmailWithoutOrgPrefix() ?: "",
                    color = Color.White.copy(alpha = 0.3f),
                    style = textStyle
                )
            }
        }
    }

    private var mediaItems: List<MediaItem>? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var dataSourceFactory: DataSource.Factory? = null

    private var hasVideoFiles = false
    private var qualityOptionsLoaded = false
    private var selectedQuality = ""
    private var availableHeights = ArrayList<Int>()
    private var qualityOptions: ArrayList<FiltersEntity>? = null
    private var captionOptions: ArrayList<FiltersEntity>? = null
    private var hasCaptions = false
    private var playbackSpeed = 1f
    private var isExpiryCheckEnabled = false
    private var remainingCourseTime: Int? = null
    private var captionUri = ""
    private var playerContainer: FrameLayout? = null
    private var watermarkTextView: TextView? = null
    var scaleDetector: ScaleGestureDetector? = null
        private set
    private var sessionStartTime: Long = System.currentTimeMillis()
    private var speedChanged = false
    private var videoFetchTask: CourseCompletionTask? = null
    private var watchedSeconds = 0

    fun showWatermark() {

        val random = Random()

        val displayMetrics: DisplayMetrics = resources.displayMetrics
        // Left margin falls in the left half: on a 1080 px wide screen it is 0 to 539.
        val maxWidth = displayMetrics.widthPixels / 2
        val maxHeight = displayMetrics.heightPixels / 2

        val leftMargin = random.nextInt(maxWidth)

        // Portrait keeps the watermark near the top, 0 to 159 px; landscape starts 200 px above
        // mid-height, plus 0 to 349 px, so a 1080 px tall screen gives 340 to 689.
        val topMargin = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            random.nextInt(160)
        } else {
            (maxHeight - 200) + random.nextInt(350)
        }

        // On very short screens the landscape formula can go negative, for example 300 px tall
        // gives -50 plus a small random value, and such margins become 10.
        val topMargin1 = if (topMargin < 0) 10 else topMargin

        val layoutParams = FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(leftMargin, topMargin1, 0, 0)
        watermarkTextView!!.layoutParams = layoutParams
        watermarkTextView!!.visibility = View.VISIBLE

        // Runs on the UI thread via runOnUiThread, so this Handler posts the hide back to the main
        // looper after watermarkDuration.
        val handler = Handler()
        handler.postDelayed({ hideWatermark() }, watermarkDuration.toLong())

    }

    private var watermarkDuration = 0
    private var watermarkPeriod = 0

    private fun applyPreferredResolution() {
        if (qualityOptions == null || qualityOptions!!.isEmpty()){
            (activity as? Host)?.isFullScreenRequested()
        }

        // Applied once, on the first ready state; it matches a quality label ignoring case, checks
        // only that option and switches to it.
        if (preferredResolution.isNotEmpty()) {
            val label = qualityOptions?.firstOrNull { it.label.equals(preferredResolution, ignoreCase = true) }
            if (label != null && qualityOptions != null && qualityOptions!!.isNotEmpty()) {

                for (op in qualityOptions!!) {
                    op.setChecked(false)
                }
                label.checked = true
                onQualitySelected(label)
            }
        }
    }

    private var playerHeight = 200

    fun initializePlayer(): Boolean {
        // An error from the intent blocks building the player on every call.
        if (hasError) {
            return false
        }
        val showCaptions = captionOptions != null && hasCaptions
        if (exoPlayer == null) {
            val intent = requireActivity().intent

            // Caption choice travels as subtitle extras on the host intent that the media items
            // are built from; without a chosen caption, old extras are removed so a rebuilt player
            // has none.
            if (showCaptions && captionUri.isNotEmpty()) {
                intent.putExtra("subtitle_uri", captionUri)
                intent.putExtra("subtitle_mime_type", "text/vtt")
                intent.putExtra("subtitle_language", "en")
            } else {
                if (intent.hasExtra("subtitle_uri")){
                    intent.removeExtra("subtitle_uri")
                    intent.removeExtra("subtitle_mime_type")
                    intent.removeExtra("subtitle_language")
                }
            }

            mediaItems = buildMediaItems(intent)
            // An empty list means the intent was rejected or a permission was requested; no player
            // is built.
            if (mediaItems!!.isEmpty()) {
                return false
            }

            val preferExtensionDecoders =
                intent.getBooleanExtra("prefer_extension_decoders", false)
            val renderersFactory = PlayerUtil.buildRenderersFactory(context, preferExtensionDecoders)
            trackSelector = context?.let { DefaultTrackSelector(it) }
            // Reset for each new player so the first track report is always checked for
            // unsupported tracks.
            lastSeenTracksInfo = Tracks.EMPTY

            val player = context?.let {
                ExoPlayer.Builder(it)
                    .setRenderersFactory(renderersFactory)
                    .setMediaSourceFactory(buildMediaSourceFactory())
                    .setTrackSelector(trackSelector!!)
                    .setSeekBackIncrementMs(10000L)
                    .setSeekForwardIncrementMs(10000L)
                    .build()
            }
            exoPlayer = player
            // trackSelectionParams must already be set by parseIntentExtras or a release; it
            // carries quality choices across rebuilds.
            player!!.trackSelectionParameters = trackSelectionParams!!
            player.addListener(PlayerEventListener())
            player.addAnalyticsListener(EventLogger(trackSelector))
            player.setAudioAttributes(AudioAttributes.DEFAULT, true)
            player.playWhenReady = playWhenReady

            playerView!!.setPlayer(exoPlayer)

            val loader = serverSideAdsLoader
            // The server-side loader was made while building the media source factory above; it
            // needs this player to follow ad playback.
            if (loader != null) {
                loader.setPlayer(player)
            }
        }

        // With an item index set, seek first and pass resetPosition false so setMediaItems keeps
        // that position; with INDEX_UNSET, items start from their default position.
        val haveStartPosition = currentItemIndex != C.INDEX_UNSET
        if (haveStartPosition) {
            exoPlayer!!.seekTo(currentItemIndex, seekPosition)
        }
        exoPlayer!!.setMediaItems(mediaItems!!, !haveStartPosition)

        // Also runs when a player already exists, reloading the items at the saved position.
        exoPlayer!!.prepare()

        updatePictureInPictureUi()

        return true
    }

    fun updatePictureInPictureUi() {
        // In picture-in-picture the window is too small for controls, so they stay hidden; several
        // listener callbacks call this again.
        if (exoPlayerActivity.isInPictureInPictureMode) {
            playerView?.hidePlayerControls()
        }
    }

    fun buildMediaItems(intent: Intent): List<MediaItem>? {

        val action = intent.action

        // Only the two VIEW actions are accepted; any other action finishes the host with a toast.
        if ("com.google.android.exoplayer.demo.action.VIEW_LIST" != action
            && "com.google.android.exoplayer.demo.action.VIEW" != action) {
            showToast(getString(R.string.unexpected_intent_action, action))
            exoPlayerActivity.finish()
            return emptyList()
        }

        val downloadTracker = PlayerUtil.getDownloadTracker(context)
        val mediaItems = buildMediaItemsWithDownloads(intent, downloadTracker) ?: return null
        for (i in mediaItems.indices) {
            val mediaItem = mediaItems[i]
            // Any failing item ends the whole list: cleartext not allowed, unsupported DRM or an
            // old API finish the host.
            if (!Util.checkCleartextTrafficPermitted(mediaItem)) {
                showToastFromResource(R.string.error_cleartext_not_permitted)
                exoPlayerActivity.finish()
                return emptyList()
            }
            // Before API 33 a local file may need storage permission; the request is made and an
            // empty list returned, and handlePermissionResult builds the player again once
            // granted.
            if (Build.VERSION.SDK_INT < 33 && Util.maybeRequestReadExternalStoragePermission(exoPlayerActivity, mediaItem)) {
                return emptyList()
            }
            val drmConfiguration = mediaItem.localConfiguration!!.drmConfiguration
            if (drmConfiguration != null) {
                if (Util.SDK_INT < 18) {
                    showToastFromResource(R.string.error_drm_unsupported_before_api_18)
                    exoPlayerActivity.finish()
                    return emptyList()
                }
                if (!FrameworkMediaDrm.isCryptoSchemeSupported(drmConfiguration.scheme)) {
                    showToastFromResource(R.string.error_drm_unsupported_scheme)
                    exoPlayerActivity.finish()
                    return emptyList()
                }
            }
        }
        return mediaItems
    }

    fun buildMediaItemsWithDownloads(intent: Intent, downloadTracker: DownloadTracker): List<MediaItem>? {
        val mediaItems = ArrayList<MediaItem>()
        for (item in IntentUtil.createMediaItemsFromIntent(intent)) {
            // An item already downloaded is replaced by its download request, so playback comes
            // from local storage with its cache key, MIME type and stream keys.
            val downloadRequest = downloadTracker.getDownloadRequest(item.localConfiguration!!.uri)
            if (downloadRequest != null) {
                val builder = item.buildUpon()
                builder.setMediaId(downloadRequest.id)
                    .setUri(downloadRequest.uri)
                    .setCustomCacheKey(downloadRequest.customCacheKey)
                    .setMimeType(downloadRequest.mimeType)
                    .setStreamKeys(downloadRequest.streamKeys)
                val drmConfiguration = item.localConfiguration!!.drmConfiguration
                if (drmConfiguration != null) {
                    // A DRM item gets the download's key set id, so the stored offline license is
                    // used instead of a new one.
                    builder.setDrmConfiguration(
                        drmConfiguration.buildUpon().setKeySetId(downloadRequest.keySetId).build()
                    )
                }
                mediaItems.add(builder.build())
                continue
            }
            mediaItems.add(item)
        }
        return mediaItems
    }

    private fun buildMediaSourceFactory(): MediaSource.Factory {
        val adsLoaderBuilder = context?.let {
            // A fresh server-side loader is made per build and restored from any state saved at
            // the last release.
            ImaServerSideAdInsertionMediaSource.AdsLoader.Builder(it, playerView!!)
        }
        val state = adsLoaderState
        if (state != null && adsLoaderBuilder != null) {
            adsLoaderBuilder.setAdsLoaderState(state)
        }
        val loader = adsLoaderBuilder?.build()
        serverSideAdsLoader = loader
        val serverSideFactory = ImaServerSideAdInsertionMediaSource.Factory(
            loader!!, DefaultMediaSourceFactory(dataSourceFactory!!)
        )
        // Client-side ads get one shared loader, made lazily per ad configuration; server-side
        // insertion goes through the IMA factory above.
        return DefaultMediaSourceFactory(dataSourceFactory!!)
            .setAdsLoaderProvider { adsConfiguration -> getClientSideAdsLoader(adsConfiguration) }
            .setAdViewProvider(playerView)
            .setServerSideAdInsertionMediaSourceFactory(serverSideFactory)
    }

    private fun getClientSideAdsLoader(adsConfiguration: MediaItem.AdsConfiguration): AdsLoader? {
        // The same loader is reused for every ad configuration and bound to whichever player is
        // current.
        if (adsLoader == null) {
            adsLoader = context?.let { ImaAdsLoader.Builder(it).build() }
        }
        adsLoader!!.setPlayer(exoPlayer)
        return adsLoader
    }

    fun releasePlayer() {
        if (exoPlayer != null) {
            // Track parameters and position are read before release, since they come from the
            // player itself.
            saveTrackSelectionParams()
            saveCurrentPlayerState()
            if (serverSideAdsLoader != null) {
                // Releasing the server-side loader returns its state, kept so the next build
                // resumes ad playback.
                adsLoaderState = serverSideAdsLoader?.release()
            }
            serverSideAdsLoader = null
            exoPlayer!!.release()
            exoPlayer = null
            playerView!!.setPlayer(null)
            // An empty list, not null, so a later initializePlayer with a player still present
            // would set no items.
            mediaItems = emptyList()
        }

        if (adsLoader != null) {
            // The client loader is only detached here; releaseAdView frees it.
            adsLoader?.setPlayer(null)
        } else {
            if(playerView?.adViewGroup != null){
                playerView?.adViewGroup?.removeAllViews()
            }
        }

    }

    fun resetPlayer() {
        releasePlayer()
        releaseAdView()
        // A zero saved position is treated as no position, so the next build starts from the
        // default.
        if (seekPosition == 0L) {
            clearStartPosition()
        }
    }

    fun handlePermissionResult(grantResults: IntArray) {
        if (grantResults.isEmpty()) {
            return
        }
        // 0 is PackageManager.PERMISSION_GRANTED; any other result finishes the host.
        if (grantResults[0] == 0) {
            initializePlayer()
        } else {
            showToastFromResource(R.string.storage_permission_denied)
            exoPlayerActivity.finish()
        }
    }

    private fun saveTrackSelectionParams() {
        if (exoPlayer != null) {
            // Cast back to the DefaultTrackSelector subtype so it can be bundled by saveState.
            trackSelectionParams = exoPlayer!!.trackSelectionParameters as DefaultTrackSelector.Parameters
        }
    }

    fun saveState(outState: Bundle) {

        // The live player is read first, so the bundle has current values rather than those from
        // the last release.
        saveTrackSelectionParams()
        saveCurrentPlayerState()
        outState.putBundle(KEY_TRACK_SELECTION_PARAMETERS, trackSelectionParams!!.toBundle())
        outState.putBoolean(KEY_AUTO_PLAY, playWhenReady)
        outState.putInt(KEY_ITEM_INDEX, currentItemIndex)
        outState.putLong(KEY_POSITION, seekPosition)
        val state = adsLoaderState
        if (state != null) {
            outState.putBundle("server_side_ads_loader_state", state.toBundle())
        }
    }

    private fun saveCurrentPlayerState() {
        if (exoPlayer != null) {
            playWhenReady = exoPlayer!!.playWhenReady
            currentItemIndex = exoPlayer!!.currentMediaItemIndex
            // Content position leaves out any ad playing, clamped at 0, so the saved point is
            // inside the video itself.
            seekPosition = Math.max(0L, exoPlayer!!.contentPosition)
        }
    }

    fun clearStartPosition() {
        playWhenReady = true
        // INDEX_UNSET is what makes initializePlayer skip the seek and reset the position.
        currentItemIndex = C.INDEX_UNSET
        seekPosition = C.TIME_UNSET
    }

    private fun onErrorDialogOk(dialog: DialogInterface){
        dialog.dismiss()
        exoPlayerActivity.finish()
    }

    private var preferredResolution = ""

    /**
     * Server Side Ad Support
     **/

    private var adsLoaderState: ImaServerSideAdInsertionMediaSource.AdsLoader.State? = null
    /**
     * Compared by identity in onTracksChanged to skip a report already handled.
     */
    private var lastSeenTracksInfo: Tracks? = null

    private var playWhenReady = true
    /**
     * Starts at 0, not INDEX_UNSET, so a nonzero SEEK_TO makes the first build seek item 0 to that
     * position.
     */
    private var currentItemIndex = 0
    /**
     * In milliseconds; parseIntentExtras converts SEEK_TO from seconds.
     */
    private var seekPosition: Long = 0L
    var isCourseItem = false
        private set
    var isLiveSession = false
        private set
    var itemId = ""
        private set
    private var itemIndexType: String? = null
    private var courseId = ""
    private var courseType: String? = null
    var itemTitle: String? = ""
        private set
    var itemType: String? = ""
        private set
    private var isDownloaded = false
    private var isItemDownloaded = false
    /**
     * Lets applyPreferredResolution run on the first ready state only.
     */
    private var hasPlayedOnce = false
    private var isHls = false
    private var isFromNotification = false
    var playerView: GraphyStyledPlayerView? = null
        private set
    var exoPlayer: ExoPlayer? = null
        private set

    override fun showQualityDialog() {
        // Skipped when the fragment is detached or the host is finishing, as showing a dialog then
        // would fail.
        if (isAdded && !requireActivity().isFinishing) {
            try {
                val dialog = VideoQualityDialogFragment()
                val args = Bundle()
                args.putString("QUALITY", selectedQuality)
                args.putSerializable("QUALITY_URLS", qualityOptions)
                dialog.arguments = args
                dialog.setListener(this)
                dialog.show(childFragmentManager, dialog.tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** A new intent for the same screen: the player is built again from it, from its start. */
    fun handleNewIntent() {
        releasePlayer()
        clearStartPosition()
    }

    fun pauseWebinar() {
        exoPlayer?.pause()
    }

    fun stopWebinar() {
        exoPlayer?.stop()
    }

    fun resumeWebinar() {
        exoPlayer?.play()
    }

    /**
     * True only with a player view that reports full screen; false with no view.
     */
    fun isFullScreenRequested(): Boolean = playerView?.isFullScreen == true

    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return playerView?.dispatchKeyEvent(event) ?: false
    }

    private fun qualityLabel(index: Int): String? {
        // Labels follow position in the sorted bitrate list; a fifth or later entry gets no label.
        return when (index) {
            0 -> getAppSettings().getLocalizedString(R.string.low, "low")
            1 -> getAppSettings().getLocalizedString(R.string.medium, "medium")
            2 -> getAppSettings().getLocalizedString(R.string.high, "high")
            3 -> getAppSettings().getLocalizedString(R.string.hd, "hd")
            else -> null
        }
    }

    // Builds the quality list from the bitrates of the current stream's tracks
    private fun loadQualityOptions() {
        // Runs only for streams without a VIDEO_FILES list, with a player present and no options
        // built yet.
        if (!hasVideoFiles && exoPlayer != null && availableHeights.size <= 0 && !qualityOptionsLoaded) {
            val trackGroups = exoPlayer!!.currentTrackGroups
            val formats = ArrayList<Format>()
            for (i in 0 until trackGroups.length) {
                val trackGroup = trackGroups.get(i)
                for (j in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(j)
                    // Only video formats with a known bitrate count, gathered across every track
                    // group.
                    if (format.bitrate != Format.NO_VALUE && MimeTypes.isVideo(format.sampleMimeType)) {
                        formats.add(format)
                    }
                }
            }
            // A single bitrate gives no choice, so no options are built and a later call may try
            // again.
            if (formats.size <= 1) {
                return
            }
            for (i in 0 until formats.size) {
                availableHeights.add(formats[i].bitrate)
            }
            if (availableHeights.size > 1) {
                // Sorted low to high so labels rise with bitrate: 1.2M, 400k and 800k become 400k
                // Low, 800k Medium, 1.2M High.
                Collections.sort(availableHeights)
                for (i in 0 until availableHeights.size) {
                    val entity = FiltersEntity()
                    entity.label = qualityLabel(i)
                    entity.setChecked(false)
                    qualityOptions!!.add(entity)
                }
            }
            qualityOptionsLoaded = true
        }
    }

    fun hasQualityOptions(): Boolean {
        val options = qualityOptions
        var hasOptions = false
        if (options != null) {
            // The list is built lazily on first ask, then the option whose bitrate matches the
            // playing format is checked: playing 800k in [400k, 800k, 1.2M] checks index 1,
            // Medium.
            if (options.isEmpty() && selectedQuality.isEmpty() && exoPlayer != null) {
                loadQualityOptions()
                val currentBitrate = exoPlayer?.videoFormat?.bitrate
                val index = availableHeights.indexOf(currentBitrate)
                if (index >= 0 && options.size >= index) {
                    selectedQuality = options[index].label
                    options[index].setChecked(true)
                }
            }
            if (options.size > 0) {
                hasOptions = true
            }
        }
        return hasOptions
    }

    fun updateSessionStartTime(time: Long) {
        sessionStartTime = time
    }

    fun onPlaybackEnded() {

    }

    override fun next() {
        onNextItem()
    }

    override fun previous() {
        if (isFromNotification) {
            onBackPressed()
        } else {
            // A live class item id, when present, stands in for the item id in every broadcast and
            // completion call.
            val currentItemId = if (!liveClassItemId.isNullOrEmpty()) liveClassItemId!! else itemId
            // Going back never marks completion, so ENABLE_NEXT_ITEM is false.
            sendOpenItemBroadcast(currentItemId, "prev", false)
            stopPlaybackTracking()
            releasePlayer()
            exoPlayerActivity.finish()
        }
    }

    override fun onPrevClick() {
        previous()
    }

    override fun onSettingsClick(showCaptionOption: Boolean, showQualityOption: Boolean, showSpeedOption: Boolean) {
        if (isHls) {
            val sheet = PlayerOptionsBottomSheet.newInstance(showCaptionOption, showQualityOption, false)
            sheet.show(childFragmentManager, sheet.tag)
        } else {
            val sheet = PlayerOptionsBottomSheet.newInstance(showCaptionOption, showQualityOption)
            sheet.show(childFragmentManager, sheet.tag)
        }
    }

    override fun onRotateClick() {
        // Flips between sensor landscape and portrait; the new layout is applied when
        // onOrientationChanged arrives.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            exoPlayerActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            exoPlayerActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onOrientationChanged() {
        updateLayoutForOrientation()
    }

    override fun onBackClick() {
        onBackPressed()
    }

    /**
     * Back in the webinar: one sent by a poll's new end (the pollEndUpdated flag) keeps the poll on screen and clears the flag;
     * the user's Back closes the open poll panel, or with none open asks through the leave dialog as its leave button does.
     */
    fun handleBackPressed() {
        if (exoPlayerViewModel.getPollEndUpdated().value == true) exoPlayerViewModel.clearPollEndUpdated()
        else if (parentFragmentManager.findFragmentByTag("polls") != null) exoPlayerViewModel.dismissPoll()
        else ConfirmDialogFragment().show(parentFragmentManager, "LLHLSLeaveDialog")
    }

    override fun onNoInternet() {
        Toast.makeText(
            context,
            getAppSettings().getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"),
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onCaptionsClick() {
        val dialog = CaptionsDialogFragment()
        val args = Bundle()
        args.putString("CAPTION", selectedCaptionLabel)
        args.putSerializable("CAPTIONS", captionOptions)
        dialog.arguments = args
        dialog.setListener(this)
        dialog.show(childFragmentManager, dialog.tag)
    }

    override fun onSpeedClick() {
        val dialog = PlaybackSpeedDialogFragment()
        dialog.setListener(this)
        dialog.setSpeed(playbackSpeed)
        dialog.show(childFragmentManager, dialog.tag)
    }

    override fun onCaptionSelected(caption: FiltersEntity, enabled: Boolean) {
        // Downloaded items ignore caption changes, and picking the caption already in use does
        // nothing.
        if (!isDownloaded && !isItemDownloaded) {
            if (exoPlayer == null) {
                return
            }
            if (captionOptions == null) {
                return
            }
            val label = caption.label
            if (selectedCaptionLabel.equals(label, true)) {
                return
            }
            selectedCaptionLabel = label
            captionUri = caption.languageKey
            // Position is read before release; releasing saves state, and rebuilding with the new
            // caption extras then seeks back to this point.
            val position = exoPlayer!!.currentPosition
            releasePlayer()
            // enabled, not the list, decides whether captions show after the rebuild.
            hasCaptions = enabled
            playerView!!.setCaptionsEnabled(hasCaptions)
            initializePlayer()
            exoPlayer!!.seekTo(position)
        }
    }

    override fun onQualitySelected(item: FiltersEntity) {
        // Downloaded items keep their quality; picking the current label again does nothing.
        if (!isDownloaded && !isItemDownloaded) {
            val label = item.label
            if (selectedQuality.equals(label, true)) {
                return
            }
            val player = exoPlayer ?: return
            selectedQuality = label
            // With separate files per quality, the host intent's data URI is swapped and the
            // player rebuilt at the same position.
            if (hasVideoFiles) {
                val position = player.currentPosition
                releasePlayer()
                exoPlayerActivity.intent.data = Uri.parse(item.languageKey)
                initializePlayer()
                exoPlayer!!.seekTo(position)
                return
            }
            // For adaptive streams only track parameters change: Low forces the lowest bitrate,
            // Medium caps at the second bitrate, HD forces the highest.
            if (label.equals(getAppSettings().getLocalizedString(R.string.low, "low"), true)) {
                exoPlayer!!.trackSelectionParameters =
                    exoPlayer!!.trackSelectionParameters.buildUpon().setForceLowestBitrate(true).build()
            } else if (label.equals(getAppSettings().getLocalizedString(R.string.high, "high"), true)) {
                // With exactly three bitrates, High is the top one; with more it is capped at the
                // third, so HD stays above it.
                if (availableHeights.size == 3) {
                    exoPlayer!!.trackSelectionParameters =
                        exoPlayer!!.trackSelectionParameters.buildUpon().setForceHighestSupportedBitrate(true).build()
                } else {
                    exoPlayer!!.trackSelectionParameters =
                        exoPlayer!!.trackSelectionParameters.buildUpon().setMaxVideoBitrate(availableHeights[2]).build()
                }
            } else if (label.equals(getAppSettings().getLocalizedString(R.string.medium, "medium"), true)) {
                exoPlayer!!.trackSelectionParameters =
                    exoPlayer!!.trackSelectionParameters.buildUpon().setMaxVideoBitrate(availableHeights[1]).build()
            } else if (label.equals(getAppSettings().getLocalizedString(R.string.hd, "hd"), true)) {
                exoPlayer!!.trackSelectionParameters =
                    exoPlayer!!.trackSelectionParameters.buildUpon().setForceHighestSupportedBitrate(true).build()
            }
        }
    }

    override fun onSpeedSelected(speed: Float) {
        if (exoPlayer == null) {
            return
        }
        playbackSpeed = speed
        // Pitch stays at 1.0; speedChanged makes onResume apply this speed again to a rebuilt
        // player.
        exoPlayer!!.playbackParameters = PlaybackParameters(speed, 1.0f)
        speedChanged = true
    }

    override fun onItemCompleted(source: String?, itemId: String) {
        // Callbacks for any other item are ignored, comparing ids without case.
        val currentItemId = if (!liveClassItemId.isNullOrEmpty()) liveClassItemId!! else this.itemId
        if (!itemId.equals(currentItemId, true)) {
            return
        }
        // Set first so saveProgressOnStop skips saving while the host finishes.
        isNavigatingAway = true
        stopPlaybackTracking()
        if (isFromNotification) {
            // From a notification the contents screen opens only on tablets; the host is finished
            // either way.
            if (AppUtils.isTablet(context)) {
                openCourseToc()
            }
        } else {
            releasePlayer()
            getSessionUtility().markCourseCompleted(courseId, currentItemId)
            sendOpenItemBroadcast(currentItemId, "next", true)
        }
        exoPlayerActivity.finish()
    }

    override fun onNextItem() {
        val currentItemId = if (!liveClassItemId.isNullOrEmpty()) liveClassItemId!! else itemId
        // Completion is recorded only for unfinished, non-sample items of online course types;
        // otherwise this just moves on.
        if (!isCompleted && !isSample && !AppUtils.isCourseTypeOffline(courseType)) {
            // Seconds watched since the session start or the last minute tick; zero when tracking
            // is off.
            val watchedTime = if (isSessionActive) {
                (System.currentTimeMillis() - sessionStartTime) / 1000
            } else {
                0L
            }
            if (AppUtils.isNetworkAvailable(context)) {
                // Reset so time sent with this completion is not counted again by a later save.
                sessionStartTime = System.currentTimeMillis()
                // A pending completion request is cancelled so only one runs; the task gets this
                // fragment as its callback.
                videoFetchTask?.cancel(true)
                val task = CourseCompletionTask(this, context, courseId, currentItemId, watchedTime)
                videoFetchTask = task
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                // Forced completion blocks moving on until 86% of the video has been watched
                if (forceVideoCompletion && videoDuration > 0) {
                    // Stored and current watched time must reach 86% of the duration: 500 of 600 s
                    // is 500 * 100 / 600 = 83, so moving on is blocked. A total above the duration
                    // always passes.
                    val totalWatched = getSessionUtility().getCourseItemTime(courseId, currentItemId) + watchedTime.toInt()
                    if (totalWatched <= videoDuration && totalWatched * 100 / videoDuration < 86) {
                        showToast(getString(R.string.fore_video_completion_message))
                        return
                    }
                }
                isNavigatingAway = true
                // Offline, the last stretch of watch time is stored locally before the item is
                // marked complete.
                if (watchedTime > 0L) {
                    val player = exoPlayer
                    if (player != null) {
                        val position = player.currentPosition / 1000
                        getSessionUtility().updateCourseProgress(courseId, currentItemId, position, watchedTime.toInt())
                    }
                }
                stopPlaybackTracking()
                releasePlayer()
                getSessionUtility().markItemCompleted(courseId, currentItemId, watchedTime.toInt(), true)
                sendOpenItemBroadcast(currentItemId, "next", true)
                exoPlayerActivity.finish()
            }
        } else if (isFromNotification) {
            onBackPressed()
        } else {
            // Already completed, sample or offline course types move on without marking
            // completion.
            sendOpenItemBroadcast(currentItemId, "next", false)
            stopPlaybackTracking()
            releasePlayer()
            exoPlayerActivity.finish()
        }
    }

    private fun sendOpenItemBroadcast(itemId: String, action: String, enableNextItem: Boolean) {
        val intent = Intent("OPEN_COURSE_ITEM")
        intent.putExtra("CURRENT_ITEM_ID", itemId)
        intent.putExtra("ACTION", action)
        intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem)
        // Limited to this app's package, so only its own receivers get the item switch.
        intent.setPackage(requireActivity().packageName)
        context?.sendBroadcast(intent)
    }

    /**
     * Runs the request off the main thread; failures are only logged.
     */
    private fun createVideoSession() {
        object : AsyncTask<Void, Void, Void?>() {
            override fun doInBackground(vararg p0: Void?): Void? {
                val params = HashMap<String, String>()
                params["videoId"] = itemId
                params["videoTitle"] = itemTitle!!
                params["videoType"] = itemType!!
                params["pubId"] = ""
                try {
                    ApiClient.postForm("users/videoSession/create", params)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return null
            }
        }.execute(null, null, null)
    }

    fun startPlaybackTracking(){

        // Samples and items of type fromReader are never tracked; the same test guards the timer
        // cancel in stopPlaybackTracking.
        if (!isSample
            && !isSessionActive
            && !itemType.equals("fromReader", true)
        ) {

            // Only standalone videos open a server session; course and live items report through
            // the minute timer.
            if (!isCourseItem && !isLiveSession) {
                createVideoSession()
            }

            isSessionActive = true

            sessionTimer = Timer()
            sessionStartTime = System.currentTimeMillis()
            createSessionTimerTask()
            // First tick after one minute, then every minute, each recording 60 seconds.
            sessionTimer!!.schedule(sessionTimerTask, 60000L, 60000L)

            if (showStaticWatermark) {
                setupStaticWatermark()
            } else {

                if (allowWatermark) {
                    watermarkTimer = Timer()
                    startWatermarkTimer()
                    var initialDelay = getSessionUtility().getResponseInt("videoWatermarkTimeInterval", 10)
                    initialDelay *= 1000

                    // With default values the watermark first shows after 10 s, then every 20 s,
                    // each time for 10 s.
                    watermarkTimer!!.schedule(watermarkTask, initialDelay.toLong(), watermarkPeriod.toLong())
                }
            }

        }
    }

    fun stopPlaybackTracking(){
        // Cleared for every item, while the timers exist only for tracked items.
        isSessionActive = false
        if (!isSample && !itemType.equals("fromReader", true)) {

            if (sessionTimer != null) {
                sessionTimer!!.cancel()
                sessionTimer = null
            }

            if (watermarkTimer != null) {
                watermarkTimer?.cancel()
                watermarkTimer = null
            }
        }
    }

    private fun startWatermarkTimer() {

        watermarkTask = object : TimerTask() {

            override fun run() {
                try {
                    // The task runs on the timer thread, so the watermark is moved on the UI
                    // thread, and not at all once the host is finishing.
                    if (exoPlayerActivity.isFinishing)
                        return
                    exoPlayerActivity.runOnUiThread { showWatermark() }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

        }
    }

    override fun onControllerShown() {

    }

    override fun onControllerHidden() {

    }

    fun createSessionTimerTask() {
        sessionTimerTask = object : TimerTask() {
            override fun run() {
                try {
                    // Each tick stands for one full minute watched, whatever the exact time since
                    // the last one.
                    if (exoPlayerActivity.isFinishing || exoPlayer == null) return
                    var seekTime = 0L
                    // The position is read on the main thread, and this timer thread waits for
                    // that block before the lines below use seekTime.
                    val positionRead = CountDownLatch(1)
                    exoPlayerActivity.runOnUiThread {
                        try {
                            seekTime = exoPlayer!!.currentPosition / 1000
                            // Moving the start time to this tick means saveProgressOnStop later
                            // counts only the seconds after it: a stop 25 s later records 25.
                            updateSessionStartTime(System.currentTimeMillis())
                        } finally {
                            positionRead.countDown()
                        }
                    }
                    positionRead.await()
                    if (isCourseItem) {
                        // Course items record a fixed 60 seconds per tick; other videos post the
                        // same 60 to their session.
                        watchedSeconds = 60
                        saveWatchProgress(seekTime)
                    } else {
                        sessionParams["videoId"] = itemId
                        sessionParams["time"] = "60"
                        try {
                            ApiClient.postForm("users/videoSession/time/update", sessionParams)
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // Stores progress locally when offline, otherwise reports it through the view model
    private fun saveWatchProgress(position: Long) {
        if (courseId.isNotEmpty()) {
            try {
                val currentItemId = if (!liveClassItemId.isNullOrEmpty()) liveClassItemId!! else itemId
                // Offline, progress, course time and remaining validity are kept locally; online,
                // the view model reports them.
                if (!AppUtils.isNetworkAvailable(context)) {
                    getSessionUtility().updateCourseProgress(courseId, currentItemId, position, watchedSeconds)
                    if (!isSample) {
                        getSessionUtility().updateCourseTime(courseId, watchedSeconds.toLong())
                    }
                    if (isExpiryCheckEnabled) {
                        // Each save takes the watched seconds off the remaining time: 100 left
                        // minus 60 leaves 40, the next tick gives -20 and expiry is handled on the
                        // UI thread.
                        remainingCourseTime = (remainingCourseTime ?: 0) - watchedSeconds
                        getSessionUtility().saveCourseValidity(courseId, remainingCourseTime ?: 0, false)
                        val remainingTime = remainingCourseTime
                        if (remainingTime != null && remainingTime <= 0) {
                            exoPlayerActivity.runOnUiThread { handleCourseExpired() }
                        }
                    }
                } else {
                    exoPlayerViewModel.updateWatchTime(
                        courseId,
                        currentItemId,
                        watchedSeconds.toString(),
                        position.toString()
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun saveProgressOnStop() {
        // Only an active, non-sample session still on this item saves; navigation paths record
        // their own progress first.
        if (isSessionActive && !isSample && !isNavigatingAway && exoPlayer != null) {
            if (courseId.isNotEmpty()) {
                // Position and seconds are read on the calling thread, then written from a
                // background thread.
                val position = exoPlayer!!.currentPosition / 1000
                watchedSeconds = ((System.currentTimeMillis() - sessionStartTime) / 1000).toInt()
                object : AsyncTask<Void, Void, Void?>() {
                    override fun doInBackground(vararg params: Void?): Void? {
                        saveWatchProgress(position)
                        return null
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null)
            }
        }
    }

    class ScaleListener(private val fragment: VideoPlayerFragment) :
        ScaleGestureDetector.SimpleOnScaleGestureListener() {

        private var scaleDelta = 0f
        private var scaleFactor = 1.0f

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            Log.d("TAG", "onScale: ")
            // Each event adds the change in scale: 1.0 with a detector factor of 1.1 becomes 1.1,
            // shown as "110%".
            scaleDelta = detector.scaleFactor - 1
            scaleFactor += scaleDelta
            // Scale is clamped between 0.5 and 2.5; an event that hits a limit does not update the
            // surface or the label.
            if (scaleFactor < 0.5f) {
                scaleFactor = 0.5f
                return true
            }
            if (scaleFactor > 2.5f) {
                scaleFactor = 2.5f
                return true
            }
            Log.d("onScale", "onScale: " + scaleFactor + " : " + detector.scaleFactor)
            fragment.binding.playerView.videoSurfaceView?.scaleX = scaleFactor
            fragment.binding.playerView.videoSurfaceView?.scaleY = scaleFactor
            fragment.binding.zoomPercentText.text = (scaleFactor * 100).toInt().toString() + "%"
            return true
        }

        /**
         * The percentage label shows and the controls hide while pinching; onScaleEnd reverses
         * both.
         */
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            Log.d("TAG", "onScaleBegin: ")
            fragment.binding.zoomPercentText.visibility = View.VISIBLE
            fragment.playerView?.hidePlayerControls()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            fragment.binding.zoomPercentText.visibility = View.GONE
            fragment.playerView?.showController()
        }
    }

    inner class PlayerErrorMessageProvider : ErrorMessageProvider<PlaybackException> {
        /**
         * Decoder start-up failures get a specific message: failed decoder query, missing secure
         * decoder, missing decoder or a named decoder failing; everything else gets the generic
         * text.
         */
        override fun getErrorMessage(e: PlaybackException): Pair<Int, String> {
            var errorString = getString(R.string.hls_player_error_generic)
            val cause = e.cause
            if (cause is MediaCodecRenderer.DecoderInitializationException) {
                val codecInfo = cause.codecInfo
                errorString = if (codecInfo == null) {
                    if (cause.cause is MediaCodecUtil.DecoderQueryException) {
                        getString(R.string.error_querying_decoders)
                    } else if (cause.secureDecoderRequired) {
                        getString(R.string.error_no_secure_decoder, cause.mimeType)
                    } else {
                        getString(R.string.error_no_decoder, cause.mimeType)
                    }
                } else {
                    getString(R.string.error_instantiating_decoder, codecInfo.name)
                }
            }
            return Pair.create(0, errorString)
        }
    }

    inner class PlayerEventListener : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Tracking follows actual playback, so buffering or pausing stops the timers and
            // resuming starts them again.
            if (isPlaying) {
                startPlaybackTracking()
            } else {
                stopPlaybackTracking()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                onPlaybackEnded()
                playerView?.hidePlayerControls()
            }
            if (playbackState == Player.STATE_READY) {
                // Live sessions are not tracked; for others, ready but paused saves progress and
                // stops tracking.
                if (!isLiveSession) {
                    if (exoPlayer?.playWhenReady == true) {
                        startPlaybackTracking()
                    } else {
                        saveProgressOnStop()
                        stopPlaybackTracking()
                    }
                }
                // The preferred quality is applied once, when tracks are first known.
                if (!hasPlayedOnce) {
                    applyPreferredResolution()
                    hasPlayedOnce = true
                }
            }
            // Reaching the end saves progress and stops tracking for non-live items.
            if (playbackState == Player.STATE_ENDED && isSessionActive && !isLiveSession) {
                saveProgressOnStop()
                stopPlaybackTracking()
            }
            updatePictureInPictureUi()
        }

        override fun onPlayerError(error: PlaybackException) {
            // Falling behind the live window is recovered by jumping to the live edge and
            // preparing again; other errors only update the picture-in-picture UI.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                if (exoPlayer != null) {
                    exoPlayer?.seekToDefaultPosition()
                    exoPlayer?.prepare()
                }
            } else {
                updatePictureInPictureUi()
                onPlaybackEnded()
            }
        }

        override fun onTracksChanged(tracksInfo: Tracks) {
            updatePictureInPictureUi()
            // A report already seen is skipped, so the unsupported-track toasts show once per
            // change.
            if (tracksInfo === lastSeenTracksInfo) {
                return
            }
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_VIDEO, true)) {
                showToastFromResource(R.string.error_unsupported_video)
            }
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_AUDIO, true)) {
                showToastFromResource(R.string.error_unsupported_audio)
            }
            lastSeenTracksInfo = tracksInfo
        }
    }
}
