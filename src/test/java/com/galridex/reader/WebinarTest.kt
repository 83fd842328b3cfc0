/*
 * Exercises the large-scale webinar screen under Robolectric in landscape, against an API server
 * seeded in start with two users, a live session that began a minute ago and runs an hour ahead,
 * Ann's seat in it and a video. openWebinar starts the class on the server, then builds the screen
 * from an intent carrying the HLS playlist address with the logged-in user's token, user id and
 * org id, plus the chat token and the host as admin. Every controller built is kept in webinars,
 * so stop can tear down any screen still alive before the server stops. Tests drive views, view
 * models taken from the screen's ViewModelProvider, and server-side events such as polls starting,
 * gaining time and ending.
 */
package com.galridex.reader

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.chapter.ComposeHostFragment
import app.chapter.PackageFragment
import app.chat2.ChatViewModel
import app.chat2.LeaderBoardViewModel
import app.chat2.PrivateChatViewModel
import app.chat2.WebinarPollViewModel
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.LargeScaleWebinarActivity
import com.galridex.reader.fragments.ConfirmDialogFragment
import com.galridex.reader.fragments.LlhlsPollFragment
import com.galridex.reader.fragments.VideoPlayerFragment
import com.galridex.reader.utility.AnswerStatus
import com.galridex.reader.utility.AppConfig
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The large-scale webinar: its player, side bar, polls and leaderboard, and leaving it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class WebinarTest {
    private lateinit var server: apiserver.ApiServer
    /**
     * ann and host hold the user ids createUser returns; classId holds the live session's id.
     */
    private lateinit var ann: String
    private lateinit var host: String
    private lateinit var classId: String
    /**
     * Every controller openWebinar builds, including the second screen in the leaving test.
     */
    private val webinars = mutableListOf<ActivityController<LargeScaleWebinarActivity>>()

    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
        host = server.createUser("rao@example.com", "s3cret!", "Dr. Rao")
        val now = System.currentTimeMillis()
        // The session starts a minute in the past and ends an hour ahead, so it is under way while
        // the test runs.
        classId = server.liveSessions().addSession("Algebra webinar", now - 60_000, now + 3_600_000, 0.0)
        server.liveSessions().addSeat(classId, ann)
        // The 30 here matches the 30_000 ms duration the player reports once the playlist loads.
        server.videos().addVideo(classId, 30)
        // openWebinar reads the token, user id and org id for the playlist address from
        // ApplicationLevel after this login.
        AppTestSupport.logIn("ann@example.com", "s3cret!")
    }

    @After fun stop() {
        // Only screens not yet destroyed go through pause, stop and destroy, in that lifecycle
        // order. After recreate the controller refers to the new instance, so that instance is the
        // one torn down.
        webinars.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.stop()
    }

    /** The webinar as a live session opens it: its HLS address with the session's parameters, the chat token. */
    private fun openWebinar(): LargeScaleWebinarActivity {
        // Starts the class on the server before the screen is built; each call starts it again, as
        // the leaving test opens a second screen.
        server.liveSessions().startClass(classId)
        val app = ApplicationLevel.getInstance()
        // For example: BASE_URL + "livesession/" + classId +
        // "/index.m3u8?mobile=mobile&os=android&authToken=…&userId=…&orgId=…", with the values
        // taken from the current login.
        val intent = Intent(ApplicationProvider.getApplicationContext(), LargeScaleWebinarActivity::class.java)
            .setAction("com.google.android.exoplayer.demo.action.VIEW")
            .setData(Uri.parse(AppConfig.getApiUrl("BASE_URL") + "livesession/" + classId + "/index.m3u8?mobile=mobile&os=android&authToken=" +
                    app.authToken + "&userId=" + app.userId + "&orgId=" + app.orgId))
            .putExtra("HLS", true).putExtra("COURSE_ID", "").putExtra("is_live_session", true)
            .putExtra("ITEM_ID", classId).putExtra("ITEM_TITLE", "Algebra webinar").putExtra("COURSE_ASSET_TYPE", "liveSession")
            .putExtra("CHAT_TOKEN", server.liveSessions().chatToken(ann)).putExtra("ADMIN_ID", host)
        // setup drives the activity through create, start, resume and visible.
        val controller = Robolectric.buildActivity(LargeScaleWebinarActivity::class.java, intent).setup()
        webinars.add(controller)
        return controller.get()
    }

    @Test
    fun theWebinarPlaysTheSessionsStream() {
        val webinar = openWebinar()
        val player = webinar.supportFragmentManager.findFragmentById(R.id.ls_webinar_player) as VideoPlayerFragment
        // The player's current item must be exactly the intent's data, so the address is passed
        // through unchanged.
        assertEquals(webinar.intent.data, player.exoPlayer!!.currentMediaItem!!.localConfiguration!!.uri)
        // the server answered the playlist, asked with the session's parameters
        AppTestSupport.idleUntil { player.exoPlayer!!.currentTimeline.windowCount == 1 && !player.exoPlayer!!.currentTimeline.getWindow(0, com.google.android.exoplayer2.Timeline.Window()).isPlaceholder }
        // The duration is known only once the playlist has loaded, hence the wait above for a
        // window that is no longer a placeholder.
        assertEquals(30_000L, player.exoPlayer!!.duration)
        // turned: the restored player plays on alone, and the old screen's receiver is gone
        webinars.last().recreate()
        // Exactly one player fragment after recreation: restoring must not add a second one.
        assertEquals(1, webinars.last().get().supportFragmentManager.fragments.count { it is VideoPlayerFragment })
        // Counts the finish_activity receivers on the application; one means the destroyed
        // instance removed its own.
        assertEquals(1, shadowOf(webinar.application).registeredReceivers.count { it.intentFilter.hasAction("finish_activity") })
    }

    @Test
    fun theSideBarOpensTheClassChatAndThePrivateChat() {
        val webinar = openWebinar()
        // Tapping chat must add a ComposeHostFragment under ChatFragmentCompose and show the left
        // bar.
        AppTestSupport.tap(webinar.findViewById(R.id.llhls_chat_button))
        AppTestSupport.idleUntil { webinar.supportFragmentManager.findFragmentByTag("ChatFragmentCompose") is ComposeHostFragment }
        assertEquals(View.VISIBLE, webinar.findViewById<View>(R.id.clLeftBar).visibility)
        // Taken from the activity's store, so this is the instance anything scoped to the activity
        // shares.
        val chat = ViewModelProvider(webinar)[ChatViewModel::class.java]
        // Sending starts only once FirebaseAuth reports a signed-in user.
        AppTestSupport.idleUntil { com.google.firebase.auth.FirebaseAuth.getInstance().currentUser != null }
        chat.messageInput.value = "Good morning"
        chat.validateMessage("Good morning")
        // sendMessage is called only after clean becomes true following validateMessage.
        AppTestSupport.idleUntil { chat.clean.value }
        chat.sendMessage()
        // The message counts as sent once it appears in recentMessages.
        AppTestSupport.idleUntil { chat.recentMessages.value.any { it.txt == "Good morning" } }

        AppTestSupport.tap(webinar.findViewById(R.id.llhls_private_chat_button))
        AppTestSupport.idleUntil { webinar.supportFragmentManager.findFragmentByTag("PrivateChatFragmentCompose") is PackageFragment }
        val privateChat = ViewModelProvider(webinar)[PrivateChatViewModel::class.java]
        // The draft is sent only after checkingRoomFlow reads false.
        AppTestSupport.idleUntil { !privateChat.checkingRoomFlow.value }
        privateChat.draftMessage.value = "Can you repeat that?"
        privateChat.sendMessage()
        // Reads Firestore directly at chats/{classId}/privateChats/{ann}/messages, the room where
        // Ann's private message must land.
        val room = FirebaseFirestore.getInstance().collection("chats").document(classId).collection("privateChats").document(ann)
        var stored: List<Map<String, Any?>> = emptyList()
        // Each snapshot replaces stored; snapshot!! fails the test if the listener reports an
        // error instead.
        room.collection("messages").addSnapshotListener { snapshot, _ -> stored = snapshot!!.documents.map { it.data!! } }
        AppTestSupport.idleUntil { stored.isNotEmpty() }
        // single also fails if more than one message was written.
        assertEquals("Can you repeat that?", stored.single()["message"])
    }

    @Test
    fun aPollIsAnsweredGradedAndItsStatsAndTheLeaderboardShow() {
        val webinar = openWebinar()
        val polls = ViewModelProvider(webinar)[WebinarPollViewModel::class.java]
        // A single-correct poll with four options, of which B is correct.
        val pollId = server.liveSessions().startPoll(classId, "SINGLE_CORRECT", 4, listOf("B"), 60)
        // The panel is tagged "polls"; waiting for its view means optionsLayout and the other
        // views exist.
        AppTestSupport.idleUntil { webinar.supportFragmentManager.findFragmentByTag("polls")?.view != null }
        val panel = webinar.supportFragmentManager.findFragmentByTag("polls") as LlhlsPollFragment
        assertEquals(4, panel.optionsLayout.childCount)
        (0 until 4).map { panel.optionsLayout.getChildAt(it) as Button }.first { it.text == "B" }.performClick()
        AppTestSupport.tap(panel.submitButton)
        // The view model's poll state must reach CORRECT's value once the server has graded the
        // answer.
        AppTestSupport.idleUntil { polls.getPollState().value == AnswerStatus.CORRECT.value }
        assertEquals(listOf("B"), server.liveSessions().pollAnswer(pollId, ann))
        assertEquals(webinar.getString(R.string.well_done), panel.statusText.text.toString())
        // One stats row per option once the results arrive.
        AppTestSupport.idleUntil { panel.statsList.childCount == 4 }
        val shares = (0 until 4).map { (panel.statsList.getChildAt(it).findViewById<TextView>(R.id.option_text)).text.toString() }
        // Ann's is the only answer, so B shows 100% and the other three show 0%.
        assertEquals(listOf("0%", "100%", "0%", "0%"), shares)
        // the host ends the poll: the standings the server sent show over the player
        server.liveSessions().endPoll(pollId)
        // Ending the poll must show the compose view and the overlay over the player.
        AppTestSupport.idleUntil { webinar.findViewById<View>(R.id.llhls_poll_compose_view).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, webinar.findViewById<View>(R.id.llhls_outside_overlay).visibility)
        val board = ViewModelProvider(webinar)[LeaderBoardViewModel::class.java]
        // A single standing, because Ann is the only user who answered.
        assertEquals("Ann", board.getLeaderBoardItemsFlow().value.single().userName)
        // Back closes the poll panel, not the webinar
        webinar.onBackPressed()
        AppTestSupport.idleUntil { webinar.supportFragmentManager.findFragmentByTag("polls") == null }
        assertFalse(webinar.isFinishing)
        // the next poll, unanswered: added time keeps it open with its new end; its end shows its results
        val next = server.liveSessions().startPoll(classId, "BINARY_CHOICE", 2, listOf("True"), 60)
        // Waits for both the new poll's id in the view model and a new panel view, since the
        // previous panel was removed.
        AppTestSupport.idleUntil { polls.getPollDetail().value?.id == next && webinar.supportFragmentManager.findFragmentByTag("polls")?.view != null }
        val end = polls.getPollDetail().value!!.endEpoch
        server.liveSessions().addPollTime(next, 45)
        AppTestSupport.idleUntil { polls.getPollDetail().value?.endEpoch != end }
        // For example, an end of E becomes E + 45_000: the 45 added arrives as milliseconds in the
        // poll detail.
        assertEquals(end + 45_000, polls.getPollDetail().value?.endEpoch)
        server.liveSessions().endPoll(next)
        // Fetched again by tag, because this is the panel opened for the new poll.
        val shown = webinar.supportFragmentManager.findFragmentByTag("polls") as LlhlsPollFragment
        AppTestSupport.idleUntil { shown.statsList.childCount == 2 }
        // Unanswered and ended: one stats row per option and the time-up text.
        assertEquals(webinar.getString(R.string.time_up), shown.statusText.text.toString())
    }

    @Test
    fun leavingAsksFirstAndTheFinishBroadcastClosesTheWebinar() {
        val webinar = openWebinar()
        webinar.onBackPressed() // Back asks as the leave button does
        AppTestSupport.idleUntil { webinar.supportFragmentManager.findFragmentByTag("LLHLSLeaveDialog") != null }
        // Both Back and the leave button show a ConfirmDialogFragment tagged LLHLSLeaveDialog.
        var dialog = webinar.supportFragmentManager.findFragmentByTag("LLHLSLeaveDialog") as ConfirmDialogFragment
        dialog.dialog!!.findViewById<View>(R.id.cancel_button).performClick()
        AppTestSupport.idleUntil { webinar.supportFragmentManager.findFragmentByTag("LLHLSLeaveDialog") == null }
        // Cancel only dismisses the dialog; the webinar keeps running.
        assertFalse(webinar.isFinishing)
        AppTestSupport.tap(webinar.findViewById(R.id.iv_llhls_leave))
        AppTestSupport.idleUntil { webinar.supportFragmentManager.findFragmentByTag("LLHLSLeaveDialog") != null }
        dialog = webinar.supportFragmentManager.findFragmentByTag("LLHLSLeaveDialog") as ConfirmDialogFragment
        dialog.dialog!!.findViewById<View>(R.id.confirm_button).performClick()
        // Confirm marks the screen finishing at once, with no waiting.
        assertTrue(webinar.isFinishing)

        // A second screen, also kept in webinars for teardown.
        val second = openWebinar()
        // setPackage makes the broadcast explicit to this app; the screen's finish_activity
        // receiver must end it.
        second.sendBroadcast(Intent("finish_activity").setPackage(second.packageName))
        AppTestSupport.idleUntil { second.isFinishing }
        assertTrue(second.isFinishing)
    }
}
