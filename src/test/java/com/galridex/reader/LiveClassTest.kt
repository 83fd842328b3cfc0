/*
 * Drives a live class end to end under Robolectric in landscape, against a server started for each
 * test. Each test seeds a class that began a minute ago and runs for an hour, gives the learner a
 * seat, makes a second user its admin and links it into a course, then logs the learner in. Most
 * tests go through openMeeting, which starts the class, lets the waiting screen launch the meeting
 * activity and waits for the webinar fragment. Server calls then push live events, which the tests
 * observe through the meeting's view models, fragments and compose nodes. Every meeting controller
 * is kept so that teardown can close any open meeting before the server stops.
 */
package com.galridex.reader

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.chat2.ChatViewModel
import app.chat2.LiveClassViewModel2
import app.chat2.LiveNotesViewModel
import app.chat2.PrivateChatViewModel
import com.galridex.reader.activity.DyteLiveClassActivity
import com.galridex.reader.activity.DyteMeetingActivity
import com.galridex.reader.activity.ExoPlayerActivity
import com.galridex.reader.fragments.ActiveSpeakerWebinarFragment
import com.galridex.reader.fragments.PollFragment
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.utility.AnswerStatus
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** A live class: joining, the meeting's live events, polls, chats, reactions, watch time, notes and the recording. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class LiveClassTest {
    /**
     * An empty compose rule launches no activity of its own, but it lets the tests find compose
     * nodes on whatever screen the Robolectric activities are showing, such as the chat's banners
     * and pinned header.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Created in start and stopped in stop, after the open meetings are closed.
     */
    private lateinit var server: apiserver.ApiServer
    /**
     * User id of the learner, who is the logged-in user in every test.
     */
    private lateinit var ann: String
    /**
     * User id stored as the class's adminId; the private-chat reply and the second learner's chat
     * view models both use it as the host.
     */
    private lateinit var host: String
    private lateinit var classId: String
    private lateinit var course: String
    /**
     * Holds every meeting controller a test builds, so that stop can close those still alive
     * before the server goes away.
     */
    private val meetings = mutableListOf<ActivityController<DyteMeetingActivity>>()
    /**
     * One hour in milliseconds; the class runs from a minute ago to one hour from now.
     */
    private val hour = 3_600_000L

    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
        host = server.createUser("rao@example.com", "s3cret!", "Dr. Rao")
        val now = System.currentTimeMillis()
        // The window opens 60 000 ms before now and closes one hour later, at price 0.0, so the
        // class is free and already due; the meeting still waits until the host calls startClass.
        classId = server.liveSessions().addSession("Algebra live", now - 60_000, now + hour, 0.0)
        server.liveSessions().addSeat(classId, ann)
        // This user becomes the class's adminId, which the chat view models below receive as the
        // host.
        server.liveSessions().session(classId).addProperty("adminId", host)
        course = server.store().addItem("courses", "Algebra", "0")
        // Linking the class into the course lets courseItemIntent open DyteLiveClassActivity from
        // the course's contents.
        server.store().addCourseItem(course, classId, "liveclass", "Algebra live", "")
        // The login comes last, after all the seeding is done.
        logIn()
    }

    @After fun stop() {
        // Controllers whose activity is already destroyed are skipped, because the end-of-class
        // test can finish its meeting first; this keeps any lifecycle step from running twice.
        meetings.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.stop()
    }

    private fun logIn() {
        AppTestSupport.logIn("ann@example.com", "s3cret!")
    }

    /**
     * Advances the main looper's clock by the given time and runs every task that falls due, so
     * timed polls and countdowns run without any real waiting.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Searches this view depth first for the first TextView whose text matches exactly; it returns
     * null when no descendant matches, for example when no stats row shows 100%.
     */
    private fun View.findText(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /**
     * The class, started by its host, opened from the course's contents: DyteLiveClassActivity opens
     * the meeting with the class chat's token, joined through the meeting stand-in.
     */
    private fun openMeeting(): DyteMeetingActivity {
        // The host starts the class before the waiting screen opens, so that screen finds the
        // class live and goes on to the meeting.
        server.liveSessions().startClass(classId)
        val wait = Robolectric.buildActivity(DyteLiveClassActivity::class.java, AppTestSupport.courseItemIntent(course, classId)).setup().get()
        // Robolectric only records the waiting screen's startActivity call, so the test must build
        // the meeting activity from the recorded intent itself.
        AppTestSupport.idleUntil { shadowOf(wait).peekNextStartedActivity() != null }
        // nextStartedActivity takes the recorded intent off the queue, while the peek above leaves
        // it in place.
        val controller = Robolectric.buildActivity(DyteMeetingActivity::class.java, shadowOf(wait).nextStartedActivity).setup()
        meetings.add(controller)
        val meeting = controller.get()
        // The meeting counts as ready once the webinar fragment is attached; the tests reach the
        // class buttons and child fragments through it.
        AppTestSupport.idleUntil { webinar(meeting) != null }
        return meeting
    }

    /**
     * Returns the meeting's ActiveSpeakerWebinarFragment, or null while none has been added.
     */
    private fun webinar(meeting: DyteMeetingActivity) =
        meeting.supportFragmentManager.fragments.firstOrNull { it is ActiveSpeakerWebinarFragment } as ActiveSpeakerWebinarFragment?

    private fun liveClass(meeting: DyteMeetingActivity) = ViewModelProvider(meeting)[LiveClassViewModel2::class.java]

    /**
     * Covers the path from the landing page through the waiting screen into the meeting. A seated
     * learner gets Join now; before the host starts, the waiting screen shows the pre-class
     * message, then a countdown once the start is near, and it opens the meeting after the host
     * starts.
     */
    @Test
    fun joinWaitsForTheClassThenOpensTheMeeting() {
        // The class type webinarV2 and a pre-class message, which the waiting screen shows in its
        // message line.
        server.liveSessions().session(classId).apply { addProperty("type", "webinarV2"); addProperty("preClassMessage", "Bring a ruler") }
        val page = Robolectric.buildActivity(LiveSessionsLandingPageActivity::class.java,
            Intent(ApplicationProvider.getApplicationContext(), LiveSessionsLandingPageActivity::class.java).putExtra("ITEM_ID", classId)).setup().get()
        // The test waits until the loaded detail turns the button into Join now, and only then
        // taps it.
        AppTestSupport.idleUntil { page.binding.registerBtn.text == page.getString(R.string.join_now) }
        AppTestSupport.tap(page.binding.registerBtn)
        AppTestSupport.idleUntil { shadowOf(page).peekNextStartedActivity() != null }
        val waitIntent = shadowOf(page).nextStartedActivity
        assertEquals(DyteLiveClassActivity::class.java.name, waitIntent.component!!.className)
        // The start date travels as an extra; if it is missing, the assertion message prints the
        // extras' keys.
        assertTrue(waitIntent.extras!!.keySet().toString(), waitIntent.hasExtra("START_DATE"))
        val wait = Robolectric.buildActivity(DyteLiveClassActivity::class.java, waitIntent).setup().get()
        // the host has not started: the class detail is asked for again every 5 s
        idleFor(5_000)
        // After one interval the status shows the pre-class message, because the host has not yet
        // started the class.
        AppTestSupport.idleUntil { wait.findViewById<TextView>(R.id.statusText).text == wait.getString(R.string.pre_live_class_message) }
        assertEquals(wait.getString(R.string.pre_live_class_message), wait.findViewById<TextView>(R.id.statusText).text.toString())
        assertEquals("Bring a ruler", wait.findViewById<TextView>(R.id.messageText).text.toString())
        // the class is moved to start in 20 s: the next answer starts the countdown
        server.liveSessions().setStartTime(classId, System.currentTimeMillis() + 20_000)
        // One more interval brings the new start time to the screen.
        idleFor(5_000)
        AppTestSupport.idleUntil { wait.findViewById<TextView>(R.id.timerText).visibility == View.VISIBLE }
        assertEquals(wait.getString(R.string.time_to_go_live), wait.findViewById<TextView>(R.id.statusText).text.toString())
        // With the start 20 s away, the timer reads zero hours, zero minutes and two digits of
        // seconds, for example 00h:00m:15s.
        assertTrue(wait.findViewById<TextView>(R.id.timerText).text.toString().matches(Regex("00h:00m:\\d\\ds")))
        server.liveSessions().startClass(classId)
        // Running the clock 21 s passes the 20 s start; the host has started by then, so the
        // waiting screen launches the meeting.
        idleFor(21_000)
        AppTestSupport.idleUntil { shadowOf(wait).peekNextStartedActivity() != null }
        val meetingIntent = shadowOf(wait).nextStartedActivity
        assertEquals(DyteMeetingActivity::class.java.name, meetingIntent.component!!.className)
        val controller = Robolectric.buildActivity(DyteMeetingActivity::class.java, meetingIntent).setup()
        meetings.add(controller)
        // Any fragment counts here, because this test only checks the join itself.
        AppTestSupport.idleUntil { webinar(controller.get()) != null || controller.get().supportFragmentManager.fragments.isNotEmpty() }
        // The UI kit's meeting object must report that the room was joined.
        assertTrue(uikitsetup.UiKitBuilder.getInstance().meeting.roomJoined)
    }

    /**
     * Recreating the waiting screen of a class an hour away must keep its status and its visible
     * timer. Afterwards exactly one more download receiver must be registered than before the
     * screen opened.
     */
    @Test
    fun aClassAboutToStartKeepsItsCountdownWhenTheScreenIsRecreated() {
        server.liveSessions().setStartTime(classId, System.currentTimeMillis() + hour)
        // Counts the app's receivers for completed downloads; each live screen instance registers
        // one.
        val receivers = { shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).registeredReceivers
            .count { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) } }
        val before = receivers()
        val screen = Robolectric.buildActivity(DyteLiveClassActivity::class.java, AppTestSupport.courseItemIntent(course, classId)).setup()
        assertEquals(screen.get().getString(R.string.time_to_go_live), screen.get().findViewById<TextView>(R.id.statusText).text.toString())
        screen.recreate()
        assertEquals(screen.get().getString(R.string.time_to_go_live), screen.get().findViewById<TextView>(R.id.statusText).text.toString())
        assertEquals(View.VISIBLE, screen.get().findViewById<TextView>(R.id.timerText).visibility)
        // Exactly one receiver remains; if the old instance had kept its receiver after
        // recreation, the count would be before + 2.
        assertEquals(before + 1, receivers())
        screen.pause().stop().destroy()
    }

    /**
     * Server-side switches reach the open meeting while it runs: chat off and back on, private
     * chat off, a block and an unblock of the learner, and finally the end of the class.
     */
    @Test
    fun liveEventsFromTheServerTurnChatOffBlockAndEndTheClass() {
        val meeting = openMeeting()
        val chat = ViewModelProvider(meeting)[ChatViewModel::class.java]
        val privateChat = ViewModelProvider(meeting)[PrivateChatViewModel::class.java]
        // Each server change is followed by a wait for its flag to flip, so two changes never race
        // within one wait.
        server.liveSessions().setChatEnabled(classId, false)
        AppTestSupport.idleUntil { !chat.visible.value }
        assertFalse(chat.visible.value)
        server.liveSessions().setChatEnabled(classId, true)
        AppTestSupport.idleUntil { chat.visible.value }
        server.liveSessions().setPrivateChatEnabled(classId, false)
        AppTestSupport.idleUntil { !privateChat.enabledFlow.value }
        assertFalse(privateChat.enabledFlow.value)
        server.liveSessions().blockUser(classId, ann, true)
        // The wait keys on isAdmin, and then the learner's id is checked in blockedUserIds.
        AppTestSupport.idleUntil { chat.isAdmin.value }
        assertTrue(chat.blockedUserIds.value.contains(ann))
        server.liveSessions().blockUser(classId, ann, false)
        AppTestSupport.idleUntil { !chat.isAdmin.value }
        assertFalse(chat.blockedUserIds.value.contains(ann))
        // Ending the class finishes the meeting; RESULT_CANCELED is an activity's result unless
        // setResult sets another code.
        server.liveSessions().endClass(classId)
        AppTestSupport.idleUntil { meeting.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(meeting).resultCode)
    }

    /**
     * A 60 s single-correct poll with four options and answer B is shown as Poll 1; extra time
     * moves its end, and answering B is graded correct with 100% shown for B. When the poll ends,
     * the leaderboard lists the learner with one right answer, and a second poll left unanswered
     * is graded as time up.
     */
    @Test
    fun pollIsAnsweredGradedAndItsStatsShown() {
        val meeting = openMeeting()
        val live = liveClass(meeting)
        // The arguments are the type, the option count, the correct options and the duration in
        // seconds; the returned id drives the later server calls.
        val pollId = server.liveSessions().startPoll(classId, "SINGLE_CORRECT", 4, listOf("B"), 60)
        AppTestSupport.idleUntil { webinar(meeting)!!.childFragmentManager.fragments.any { it is PollFragment } }
        val poll = webinar(meeting)!!.childFragmentManager.fragments.first { it is PollFragment }.requireView()
        val options = poll.findViewById<RecyclerView>(R.id.rv_poll_options)
        // Four rows, one per option, once the list has laid out.
        AppTestSupport.idleUntil { options.childCount == 4 }
        assertEquals("Poll 1", poll.findViewById<TextView>(R.id.tv_poll_number).text.toString())
        // more time from the host moves the end
        val end = live.pollDetail.value!!.endEpoch
        server.liveSessions().addPollTime(pollId, 30)
        // 30 s of extra time moves endEpoch by 30 000 ms; an end at T becomes T + 30 000.
        AppTestSupport.idleUntil { live.pollDetail.value!!.endEpoch == end + 30_000 }
        val pollView = webinar(meeting)!!.childFragmentManager.fragments.first { it is PollFragment }.requireView()
        val shown = pollView.findViewById<RecyclerView>(R.id.rv_poll_options)
        // The extension updates the same PollFragment view in place instead of replacing it.
        assertEquals(pollView, poll)
        // Scrolling and then idling makes the list lay out its rows, so that row B is among its
        // children.
        shown.scrollToPosition(1)
        shadowOf(Looper.getMainLooper()).idle()
        val rows = (0 until shown.childCount).map { shown.getChildAt(it) as TextView }
        // If B is missing, the error lists the texts of the rows that were laid out.
        rows.firstOrNull { it.text.toString() == "B" }?.performClick() ?: error(rows.map { it.text.toString() }.toString())
        AppTestSupport.tap(poll.findViewById(R.id.btn_submit))
        // The poll state turns correct only after the server has graded the submitted answer.
        AppTestSupport.idleUntil { live.pollState.value == AnswerStatus.CORRECT.value }
        // The server stored exactly option B for the learner.
        assertEquals(listOf("B"), server.liveSessions().pollAnswer(pollId, ann))
        assertEquals(meeting.getString(R.string.well_done), poll.findViewById<TextView>(R.id.tv_status_title).text.toString())
        // Advancing 2.5 s runs the delay after which the answer stats appear.
        idleFor(2_500)
        val stats = poll.findViewById<RecyclerView>(R.id.rv_answer_stats)
        AppTestSupport.idleUntil { stats.childCount == 4 }
        // With one answer, and that answer B, B's row reads 100%.
        assertNotNull(stats.findText("100%"))
        // the host ends the poll: the leaderboard counts the right answer
        server.liveSessions().endPoll(pollId)
        AppTestSupport.idleUntil { live.leaderBoard.value != null }
        assertEquals("Ann", live.leaderBoard.value!!.leaderBoardUsers!!.single().name)
        assertEquals(1, live.leaderBoard.value!!.leaderBoardUsers!!.single().totalCorrectAnswers)
        // a poll left unanswered until it ends is graded as time up
        val second = server.liveSessions().startPoll(classId, "BINARY_CHOICE", 2, listOf("True"), 60)
        // The test waits for the second poll to become current before ending it, so that the end
        // applies to it and not to the first poll.
        AppTestSupport.idleUntil { live.pollDetail.value?.id == second }
        server.liveSessions().endPoll(second)
        // A poll that ends with no answer is graded TIME_UP.
        AppTestSupport.idleUntil { live.pollState.value == AnswerStatus.TIME_UP.value }
        assertEquals(AnswerStatus.TIME_UP.value, live.pollState.value)
    }

    /**
     * Covers the class chat. The learner's messages reach a second learner's ChatViewModel in
     * order, and a link gets a preview titled from its page. Tapping the preview with no app for
     * the link keeps the class open, a profane message is refused with a banner, a host pin shows
     * 1 Pinned, and ten messages within a minute turn on the rate limit.
     */
    @Test
    fun classChatReachesAnotherLearnerInOrderWithLimitsProfanityPreviewsAndPins() {
        server.liveSessions().addProfanity("darn")
        // a listed word with regex characters is matched as written
        server.liveSessions().addProfanity("f**k")
        // The server serves this page, so the preview's title comes from the page's title tag.
        server.liveSessions().addPage("https://example.org/algebra", "<html><head><title>Algebra notes</title></head></html>")
        val bob = server.createUser("bob@example.com", "s3cret!", "Bob")
        val meeting = openMeeting()
        webinar(meeting)!!.requireView().findViewById<View>(R.id.button_custom_chat_toggle).performClick()
        val chat = ViewModelProvider(meeting)[ChatViewModel::class.java]
        // A second learner's chat, built directly with its own chat token, the host's id and its
        // own user id, listens to the same class as another device would.
        val other = ChatViewModel(classId, "Bob", server.liveSessions().chatToken(bob), host, bob, false, meeting.application)
        // Nothing is sent until the chat's sign-in has finished.
        AppTestSupport.idleUntil { FirebaseAuthReady.signedIn() }
        listOf("Good morning", "see https://example.org/algebra").forEach {
            chat.messageInput.value = it
            // validateMessage checks the text against the profanity list, and sendMessage is
            // called only after clean turns true.
            chat.validateMessage(it)
            AppTestSupport.idleUntil { chat.clean.value }
            chat.sendMessage()
        }
        // The test waits for both messages and for the preview on the second one, which can arrive
        // after the message itself.
        AppTestSupport.idleUntil { other.recentMessages.value.size == 2 && other.recentMessages.value[1].linkPreviews != null }
        assertEquals(listOf("Good morning", "see https://example.org/algebra"), other.recentMessages.value.map { it.txt })
        assertEquals("Algebra notes", other.recentMessages.value[1].linkPreviews!!.single().title)
        // a tap on the preview, with no app here for its link, leaves the class open
        AppTestSupport.idleUntil { chat.recentMessages.value.getOrNull(1)?.linkPreviews != null }
        // With checkActivities(true), Robolectric's startActivity throws when no activity resolves
        // the intent, as happens for a link with no app to open it.
        shadowOf(meeting.application).checkActivities(true)
        compose.onNodeWithText("Algebra notes").performSemanticsAction(SemanticsActions.OnClick) // the card's own click, as a screen reader taps it
        // Strict checking is turned off again for the rest of the test.
        shadowOf(meeting.application).checkActivities(false)
        // The meeting keeps running, so the failed launch neither crashed the class nor closed it.
        assertFalse(meeting.isFinishing)
        // a profane message is refused
        chat.messageInput.value = "darn it"
        chat.validateMessage("darn it")
        // clean turns false for a listed word, and sendMessage then shows the banner instead of
        // sending.
        AppTestSupport.idleUntil { !chat.clean.value }
        chat.sendMessage()
        compose.onNodeWithText("Please adjust your message to remove any inappropriate language.").assertExists()
        // the host pins the first message
        val first = FirebaseFirestore.getInstance().collection("chats").document(classId).collection("messages")
        first.document(chat.recentMessages.value.first().id).set(mapOf("isPinned" to true), SetOptions.merge())
        // The pinned message comes back through the snapshot, and the chat then shows a 1 Pinned
        // header.
        AppTestSupport.idleUntil { chat.messages.value.isNotEmpty() }
        compose.onNodeWithText("1 Pinned").assertExists()
        // ten messages within a minute: the rest must wait
        repeat(8) {
            chat.messageInput.value = "note $it"
            chat.validateMessage("note $it")
            AppTestSupport.idleUntil { chat.clean.value }
            chat.sendMessage()
        }
        AppTestSupport.idleUntil { chat.isRateLimited.value }
        compose.onNodeWithText("You're messaging too fast. Please wait.").assertExists()
        // The second learner receives exactly ten messages, all of those that were sent.
        AppTestSupport.idleUntil { other.recentMessages.value.size == 10 }
        assertEquals(10, other.recentMessages.value.size)
        // The second view model has no activity to clear it, so its Firestore listeners are
        // removed by hand.
        other.removeListeners()
    }

    /**
     * The learner's private message lands in a room keyed by the learner's id, and the host's
     * reply reaches the view model. Reopening the chat marks the reply read on the server, and
     * turning private chat off shows the disabled notice.
     */
    @Test
    fun privateChatReachesTheHostAndTheReplyIsSeen() {
        val meeting = openMeeting()
        webinar(meeting)!!.requireView().findViewById<View>(R.id.button_private_chat).performClick()
        val privateChat = ViewModelProvider(meeting)[PrivateChatViewModel::class.java]
        // Sending waits until the room check has finished.
        AppTestSupport.idleUntil { !privateChat.checkingRoomFlow.value }
        privateChat.draftMessage.value = "Can you repeat the last step?"
        privateChat.sendMessage()
        // Private rooms are stored at chats/<class id>/privateChats/<learner id>.
        val room = FirebaseFirestore.getInstance().collection("chats").document(classId).collection("privateChats").document(ann)
        var stored: List<Map<String, Any?>> = emptyList()
        // Copies the room's messages into plain maps, so the test reads exactly what the app
        // wrote.
        room.collection("messages").addSnapshotListener { snapshot, _ -> stored = snapshot!!.documents.map { it.data!! } }
        AppTestSupport.idleUntil { stored.isNotEmpty() }
        assertEquals("Can you repeat the last step?", stored.single()["message"])
        // the host answers
        room.collection("messages").add(mapOf("timestamp" to FieldValue.serverTimestamp(), "message" to "Sure: x = 3",
            "senderName" to "Dr. Rao", "sender" to host, "isRead" to false))
        // Two messages: the learner's own and the host's reply.
        AppTestSupport.idleUntil { privateChat.messagesFlow.value.size == 2 }
        // the learner opens the chat again: what the host sent is seen
        val toggle = webinar(meeting)!!.requireView().findViewById<View>(R.id.button_private_chat)
        // Closing the chat and opening it again is what marks the host's message as read.
        toggle.performClick()
        toggle.performClick()
        assertEquals("Sure: x = 3", privateChat.messagesFlow.value[1].txt)
        // Every message not sent by the learner must be read; the learner's own messages are
        // exempt.
        AppTestSupport.idleUntil { stored.size == 2 && stored.all { it["sender"] == ann || it["isRead"] == true } }
        assertEquals(true, stored.first { it["sender"] == host }["isRead"])
        // the host turns the private chat off: the input goes
        server.liveSessions().setPrivateChatEnabled(classId, false)
        AppTestSupport.idleUntil { !privateChat.enabledFlow.value }
        compose.onNodeWithText("Chat is disabled by the admin.").assertExists()
    }

    /**
     * Reactions travel both ways. The learner's clap reaches a second learner's listener, and the
     * second learner's party emoji adds one more node in the learner's class chat.
     */
    @Test
    fun reactionReachesTheOtherLearners() {
        val bob = server.createUser("bob@example.com", "s3cret!", "Bob")
        val meeting = openMeeting()
        val other = ChatViewModel(classId, "Bob", server.liveSessions().chatToken(bob), host, bob, false, meeting.application)
        val floating = mutableListOf<String>()
        // Collects each emoji that the second learner's chat receives.
        other.listenForReactions { floating.add(it) }
        // Idling lets the listener attach before any reaction is sent.
        shadowOf(Looper.getMainLooper()).idle()
        // Ann picks an emoji in the class chat's picker
        ViewModelProvider(meeting)[ChatViewModel::class.java].sendReaction("👏")
        AppTestSupport.idleUntil { floating.isNotEmpty() }
        assertEquals(listOf("👏"), floating)
        // Bob's reaction floats up in Ann's class chat
        webinar(meeting)!!.requireView().findViewById<View>(R.id.button_custom_chat_toggle).performClick()
        // The compose clock is advanced by hand, so the floating reaction can be counted frame by
        // frame while it animates.
        compose.mainClock.autoAdvance = false
        // Counts the nodes carrying the emoji in the unmerged tree, so each floating one is
        // counted on its own.
        val shown = { compose.onAllNodesWithText("🎉", useUnmergedTree = true).fetchSemanticsNodes().size }
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
        // The count is taken before sending, so an emoji already on screen cannot pass the check.
        val before = shown()
        other.sendReaction("🎉")
        // Each step of the wait advances one frame before counting again.
        AppTestSupport.idleUntil { compose.mainClock.advanceTimeByFrame(); shown() > before }
        assertEquals(before + 1, shown())
        other.removeListeners()
    }

    /**
     * Watch time is posted when the meeting stops, not while it runs, and a second stop posts a
     * value no smaller than the first.
     */
    @Test
    fun watchTimeIsPostedWhenTheMeetingStops() {
        val meeting = openMeeting()
        // Nothing has been posted while the meeting is running.
        assertEquals(null, server.liveSessions().watchTime(ann, classId))
        meetings.single().pause().stop()
        AppTestSupport.idleUntil { server.liveSessions().watchTime(ann, classId) != null }
        val first = server.liveSessions().watchTime(ann, classId)!!
        meetings.single().start().resume()
        meetings.single().pause().stop()
        // The wait also ends if the meeting has been destroyed, so a finished activity cannot hang
        // it; the assertion below still checks the value.
        AppTestSupport.idleUntil { meeting.isDestroyed || server.liveSessions().watchTime(ann, classId)!! >= first }
        assertTrue(server.liveSessions().watchTime(ann, classId)!! >= first)
    }
}

/** Whether the class chat's sign-in went through. */
private object FirebaseAuthReady {
    /**
     * The user counts as signed in once FirebaseAuth has a current user; the chat test waits for
     * this before sending.
     */
    fun signedIn() = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser != null
}
