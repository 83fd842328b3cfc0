/*
 * Plays course videos in ExoPlayerActivity under Robolectric against the local test server. It
 * checks what VideoPlayerFragment does: the options sheet with speed and captions, minute
 * watch-time reports online and offline, completing an item, the watermark with the secure window,
 * and refusing an unknown intent action. The start hook seeds two 30-second videos and a free
 * course holding both. Every player built through play is kept so the stop hook can tear it down
 * before the server stops. The minute timer is never waited for: its TimerTask is taken out by
 * reflection and run directly, once for each simulated minute.
 */
package com.galridex.reader

import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.ExoPlayerActivity
import com.galridex.reader.fragments.CaptionsDialogFragment
import com.galridex.reader.fragments.ExoPlayerOptionsSheet
import com.galridex.reader.fragments.PlaybackSpeedDialogFragment
import com.galridex.reader.fragments.VideoPlayerFragment
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.utility.AppConfig
import com.galridex.reader.utility.SessionUtility
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.util.TimerTask

/** The video player (ExoPlayerActivity over VideoPlayerFragment): options, watch time, completion, watermark. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private lateinit var server: apiserver.ApiServer
    private lateinit var course: String
    /**
     * Every controller built by play, kept so the stop hook can tear it down.
     */
    private val players = ArrayList<ActivityController<ExoPlayerActivity>>()

    @Before fun start() {
        server = AppTestSupport.startServer()
        server.createUser("ann@example.com", "s3cret!", "Ann")
        server.videos().addVideo("v1", 30)
        server.videos().addVideo("v2", 30)
        // A free course holding v1 and v2, in that order.
        course = server.store().addItem("courses", "Course one", "0")
        server.store().addCourseItem(course, "v1", "video", "Lesson one", "")
        server.store().addCourseItem(course, "v2", "video", "Lesson two", "")
    }

    @After fun stop() {
        // Runs each player through pause, stop and destroy before the server goes away.
        players.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    private fun app() = ApplicationLevel.getInstance()
    private fun session() = SessionUtility.getInstance(app())

    /** Logs Ann in with her password; returns her user id. */
    private fun logIn(): String {
        // The user id is read from the app after login, so this must run before building intents
        // that embed it.
        AppTestSupport.logIn("ann@example.com", "s3cret!")
        return app().userId
    }

    /** A video outside a course, or (with [courseId]) an item that the course's contents would not list: built here. */
    private fun videoIntent(itemId: String, courseId: String?): Intent {
        val app = app()
        return Intent(app, ExoPlayerActivity::class.java).apply {
            action = "com.google.android.exoplayer.demo.action.VIEW"
            // A stream URI carrying the auth token, user id and org id as query parameters; the
            // first test shows that the player plays the intent's URI as given.
            data = Uri.parse(AppConfig.getApiUrl("BASE_URL") + "livesession/" + itemId + "/index.m3u8?mobile=mobile&os=android&authToken=" +
                    app.authToken + "&userId=" + app.userId + "&orgId=" + app.orgId)
            putExtra("ITEM_ID", itemId)
            putExtra("ITEM_TITLE", "Lesson one")
            // Without a course the item is a lone video. With one, it gets course-item extras, an
            // empty INDEX and a seek to the start.
            if (courseId == null) {
                putExtra("ITEM_TYPE", "video")
            } else {
                putExtra("COURSE_ID", courseId)
                putExtra("COURSE_TYPE", "online")
                putExtra("INDEX", "")
                putExtra("SEEK_TO", 0)
            }
        }
    }

    private fun play(intent: Intent): VideoPlayerFragment {
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup()
        players.add(controller)
        // single: the activity hosts exactly one fragment, the player.
        return controller.get().supportFragmentManager.fragments.single() as VideoPlayerFragment
    }

    /** The minute timer's report, run now instead of a minute after the start. */
    private fun oneMinutePasses(player: VideoPlayerFragment) {
        // Reads the private sessionTimerTask field; run() then executes the report on the calling
        // thread.
        val task = VideoPlayerFragment::class.java.getDeclaredField("sessionTimerTask").apply { isAccessible = true }
        (task.get(player) as TimerTask).run()
    }

    private fun goOffline() {
        val connectivity = app().getSystemService(ConnectivityManager::class.java)
        // Empty capabilities on the active network leave the device without a usable connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    private inline fun <reified T : DialogFragment> shown(player: VideoPlayerFragment): T {
        // Dialogs open on the main looper, so the helper waits until one of type T is among the
        // player's children.
        AppTestSupport.idleUntil { player.childFragmentManager.fragments.any { it is T } }
        return player.childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    private fun pick(dialog: DialogFragment, position: Int) {
        val list = (dialog.dialog as AlertDialog).listView
        // Clicks the row at position as the dialog's list would, then waits until the dialog
        // removes itself.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        AppTestSupport.idleUntil { !dialog.isAdded }
    }

    @Test
    fun playerOptionsSetTheSpeedAndLoadACaption() {
        logIn()
        server.videos().addCaption("v1", "English", "en.vtt", "WEBVTT\n\n00:00.000 --> 00:02.000\nHello\n")
        val intent = AppTestSupport.courseItemIntent(course, "v1")
        val player = play(intent)
        // The media item plays exactly the intent's URI.
        assertEquals(intent.data, player.exoPlayer!!.currentMediaItem!!.localConfiguration!!.uri)
        assertEquals(Color.WHITE, player.playerView!!.controls.titleView.currentTextColor) // the title reads on the black player

        AppTestSupport.tap(player.playerView!!.controls.settingsButton)
        var sheet = shown<ExoPlayerOptionsSheet>(player)
        // The first action opens the speed list and the third opens captions, as used below; the
        // second is hidden for this item.
        assertEquals(View.VISIBLE, sheet.binding.firstActionButton.visibility)
        assertEquals(View.GONE, sheet.binding.secondActionButton.visibility)
        assertEquals(View.VISIBLE, sheet.binding.thirdActionButton.visibility)
        sheet.binding.firstActionButton.performClick()
        // Position 4 in the speed list is 1.5x, as the assertion shows.
        pick(shown<PlaybackSpeedDialogFragment>(player), 4)
        assertEquals(1.5f, player.exoPlayer!!.playbackParameters.speed)

        AppTestSupport.tap(player.playerView!!.controls.settingsButton)
        // Each settings tap makes a new sheet, so the test waits for one that is not the earlier
        // instance.
        AppTestSupport.idleUntil { player.childFragmentManager.fragments.any { it is ExoPlayerOptionsSheet && it !== sheet } }
        sheet = player.childFragmentManager.fragments.filterIsInstance<ExoPlayerOptionsSheet>().single()
        sheet.binding.thirdActionButton.performClick()
        // Position 1 picks the single caption added above.
        pick(shown<CaptionsDialogFragment>(player), 1)
        val subtitle = player.exoPlayer!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
        // The caption URL is the API base, then the public captions path with the video id and the
        // file name.
        assertEquals(AppConfig.getApiUrl("BASE_URL") + "publicapis/videos/v1/caption/get/en.vtt", subtitle.uri.toString())
        AppTestSupport.idleUntil { server.videos().captionRequests().isNotEmpty() }
        // distinct, because the player may fetch the same caption more than once.
        assertEquals(listOf("v1/en.vtt"), server.videos().captionRequests().distinct())
    }

    @Test
    fun aVideoOutsideACourseCountsItsMinutes() {
        val ann = logIn()
        val player = play(videoIntent("v1", null))
        // The server's session record appears once playback starts.
        AppTestSupport.idleUntil { server.videos().videoSession(ann, "v1") != null }
        assertEquals("Lesson one", server.videos().videoSession(ann, "v1")!!.get("videoTitle").asString)
        oneMinutePasses(player)
        oneMinutePasses(player)
        // Two runs of the task add 60 seconds each, giving 120.
        assertEquals(120, server.videos().videoSession(ann, "v1")!!.get("time").asInt)
    }

    @Test
    fun aCourseItemPostsItsWatchTime() {
        val ann = logIn()
        val player = play(AppTestSupport.courseItemIntent(course, "v1"))
        oneMinutePasses(player)
        // Online, the task posts the minute to the server's watch time instead.
        AppTestSupport.idleUntil { server.liveSessions().watchTime(ann, "v1") != null }
        assertEquals(60, server.liveSessions().watchTime(ann, "v1"))
    }

    @Test
    fun offlineTheTimeIsKeptAndAnExpiredCourseLeadsToTheLibrary() {
        logIn()
        // what the course's screens store: its report, today's record and its remaining validity (90 s)
        session().saveCourseReport(course, org.json.JSONObject().put("course_id", course).put("report", org.json.JSONObject()))
        session().saveCourseAnalytics(course, "Course one", true)
        session().saveCourseValidity(course, 90, true)
        val player = play(AppTestSupport.courseItemIntent(course, "v1"))
        // Offline, the minute is kept locally instead of being posted.
        goOffline()
        oneMinutePasses(player)
        assertEquals(60, session().getCourseItemTime(course, "v1"))
        // One minute counts 60 seconds and takes validity from 90 down to 30.
        assertEquals(30, session().getCourseValidity(course))
        assertFalse(player.requireActivity().isFinishing)

        // A second minute brings the time to 120, uses up the remaining 30, and sends the player
        // to the library tab with the expiry toast.
        oneMinutePasses(player)
        assertEquals(120, session().getCourseItemTime(course, "v1"))
        val next = shadowOf(player.requireActivity()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertEquals("LIBRARY", next.getStringExtra("GO_TO_TAB"))
        assertTrue(ShadowToast.showedToast(player.getString(R.string.course_expired_msg)))
        assertTrue(player.requireActivity().isFinishing)
    }

    @Test
    fun theMinuteReportKeepsThePositionReached() {
        logIn()
        session().saveCourseReport(course, org.json.JSONObject().put("course_id", course).put("report", org.json.JSONObject()))
        val player = play(AppTestSupport.courseItemIntent(course, "v1"))
        // 15 000 ms into the video, which the report stores as 15 seconds.
        player.exoPlayer!!.seekTo(15_000)
        goOffline()
        // the report runs on the minute timer's own thread
        val task = VideoPlayerFragment::class.java.getDeclaredField("sessionTimerTask").apply { isAccessible = true }.get(player) as TimerTask
        // The task runs on its own thread while the main looper is idled in 20 ms joins, so any
        // work it posts to the main thread runs and the thread can end.
        val timer = Thread { task.run() }.apply { start() }
        while (timer.isAlive) { shadowOf(Looper.getMainLooper()).idle(); timer.join(20) }
        // seekTime is stored in seconds, under courseItems and then the item id in the course
        // report.
        assertEquals(15, session().getCourseReport(course).getJSONObject("courseItems").getJSONObject("v1").getLong("seekTime"))
    }

    @Test
    fun nextCompletesTheItemAndTheContentsOpenTheNextOne() {
        val ann = logIn()
        // an item the course does not hold: the server's message, and the player stays
        server.videos().addVideo("v9", 30)
        // v9 exists on the video server but is not in the course.
        val stray = play(videoIntent("v9", course))
        AppTestSupport.tap(stray.playerView!!.controls.nextButton)
        AppTestSupport.idleUntil { ShadowToast.showedToast("This item is not part of the course") }
        assertTrue(ShadowToast.showedToast("This item is not part of the course"))
        assertFalse(stray.requireActivity().isFinishing)

        // Opening the contents at v1 starts the player for it; that captured intent is played
        // below.
        val contents = AppTestSupport.courseContents(course, "v1").get()
        AppTestSupport.idleUntil { shadowOf(contents).peekNextStartedActivity() != null }
        val player = play(shadowOf(contents).nextStartedActivity)
        // For a course item the next button reads complete and continue.
        assertEquals(player.getString(R.string.complete_and_continue), player.playerView!!.controls.nextButton.text)
        AppTestSupport.tap(player.playerView!!.controls.nextButton)
        AppTestSupport.idleUntil { player.requireActivity().isFinishing }
        // Completing marks v1 done on the server, then the player finishes.
        assertTrue(server.videos().courseItem(ann, course, "v1")!!.get("completed").asBoolean)
        // the player's OPEN_COURSE_ITEM broadcast: the contents open the next item
        AppTestSupport.idleUntil { shadowOf(contents).peekNextStartedActivity() != null }
        assertEquals("v2", shadowOf(contents).nextStartedActivity.getStringExtra("ITEM_ID"))
    }

    @Test
    fun theWatermarkShowsTheUserAndCaptureIsBlocked() {
        server.org().addProperty("screenCaptureBlocked", true)
        // Organisation settings that turn on the secure window and the watermark, saved into the
        // session before login.
        server.org().addProperty("videoWatermarkDuration", 1)
        server.org().addProperty("videoWatermarkTimeInterval", 0)
        session().saveOrganisation(server.orgJson(), 1)
        logIn()
        val player = play(AppTestSupport.courseItemIntent(course, "v1"))
        val flags = player.requireActivity().window.attributes.flags
        // FLAG_SECURE on the player's window is what blocks screenshots and screen recording.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val watermark = player.binding.watermarkText
        AppTestSupport.idleUntil { watermark.visibility == View.VISIBLE }
        // The watermark shows the user's email without the organisation prefix, as the session
        // keeps it.
        assertEquals(session().emailWithoutOrgPrefix, watermark.text.toString())
    }

    @Test
    fun anIntentWithAnotherActionPlaysNothing() {
        logIn()
        // The same course item intent, but with ACTION_VIEW in place of the player's own action.
        val player = play(AppTestSupport.courseItemIntent(course, "v1").setAction(Intent.ACTION_VIEW))
        assertEquals(player.getString(R.string.unexpected_intent_action, Intent.ACTION_VIEW), ShadowToast.getTextOfLatestToast())
        assertTrue(player.requireActivity().isFinishing)
        // The player is never created, and the activity finishes after the toast.
        assertNull(player.exoPlayer)
    }
}
