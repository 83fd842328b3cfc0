/*
 * Drives the community chat screens under Robolectric against a local API server that is started
 * fresh for each test. start() seeds three users, a group and a channel, then logs Ann in. Each
 * test then opens MessageActivity or CommunityActivity, either from the home screen's community
 * tab or from a push intent, changes things on the server and checks what the message list,
 * thread, pinned bar and reaction chips show. The helpers find a shown text view by its exact
 * text, climb to the RecyclerView row that holds it, and let the main looper run frames so that
 * scrolls and rebinds settle. stop() destroys the open chat before it stops the server.
 */
package com.galridex.reader

import adapter.MessageAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.community.media.PushPayloadUtils
import com.community.activities.AudioRoomsActivity
import com.community.activities.MessageActivity
import com.community.activities.PinnedMessagesActivity
import com.galridex.reader.activity.CommunityActivity
import com.galridex.reader.community.Member
import com.galridex.reader.utility.ChatLinkHelper
import com.galridex.reader.utility.SessionUtility
import community.ui.AudioRoomMemberSelectListener
import community.ui.MessageFragment
import community.ui.ReactionsDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import ua.naiksoftware.stomp.Stomp
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The community chat: channels, paging, sending, threads, reactions, pins, live updates and pushes (REST and the chat socket of the API server). */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    /**
     * Created in start() and stopped in stop(). Every id held in the fields below is one that this
     * server handed back.
     */
    private lateinit var server: apiserver.ApiServer
    private lateinit var physics: String
    private lateinit var channel: String
    /**
     * Ann is the user who logs in, so every screen in these tests is seen as hers. Bob and Cleo
     * act only through calls to the server.
     */
    private lateinit var ann: String
    private lateinit var bob: String
    private lateinit var cleo: String
    /**
     * The intent returned by the log-in. It is handed to communityTab each time a test needs to
     * know which screen the community tab leads to.
     */
    private lateinit var toHome: Intent

    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
        bob = server.createUser("bob@example.com", "s3cret!", "Bob")
        cleo = server.createUser("cleo@example.com", "s3cret!", "Cleo")
        // Cleo gets role 1, and she is the one who pins, unpins, blocks and turns replies off in
        // the tests below.
        server.community().setRole(cleo, 1)
        physics = server.community().addEntity("Physics")
        channel = server.community().addChannel(physics, "general", "Questions and notes")
        toHome = AppTestSupport.logIn("ann@example.com", "s3cret!")
    }

    /**
     * Holds the last chat activity that a test opened, so that stop() can tear it down even when
     * the test fails. It stays null when a test opens none.
     */
    private var community: ActivityController<out MessageActivity>? = null

    @After fun stop() {
        // a chat left open would go on hearing the chat socket in the next test
        community?.pause()?.stop()?.destroy()
        server.stop()
    }

    /** The shown text view that reads [text]. */
    private fun View.findText(text: String): TextView? = when {
        // Only a TextView that is shown and whose whole text equals [text] matches. A hidden view,
        // or one that merely contains the text, does not count.
        this is TextView && this.text.toString() == text && isShown -> this
        // Searches children depth first, in layout order, so the first match found wins. Returns
        // null when no view matches.
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /** The list row that holds [view]. */
    private fun rowOf(view: View): View = if (view.parent is RecyclerView) view else rowOf(view.parent as View)

    /**
     * The texts of the adapter's messages, in adapter order. The tests expect the newest first,
     * for example 60 down to 41. Entries can be null, and the tests drop those with filterNotNull.
     */
    private val MessageFragment.texts get() = messageAdapter!!.messages.map { it.text }

    /** Lets the next frames draw (a changed row, a scroll). */
    private fun frames(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Scrolls the [list] of messages to its top (the oldest) or its bottom, the last stretch with a finger. */
    private fun scroll(list: RecyclerView, toTop: Boolean) {
        // Position 0 is the newest message, so the oldest end is the last index. With 40 items,
        // going to the top jumps to index 39.
        list.scrollToPosition(if (toTop) list.adapter!!.itemCount - 1 else 0)
        frames()
        // After the jump comes a real finger drag from the list's middle. For an 800 px tall list
        // going to the top, the finger moves from y 400 to y 800.
        val t = SystemClock.uptimeMillis()
        val x = list.width / 2f
        // A positive dy moves the finger down, which pulls older messages into view. A negative dy
        // goes toward the newest.
        val dy = if (toTop) list.height / 2f else -list.height / 2f
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, list.height / 2f, 0))
        (1..10).forEach { list.dispatchTouchEvent(MotionEvent.obtain(t, t + it * 10, MotionEvent.ACTION_MOVE, x, list.height / 2f + dy * it / 10, 0)) }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, list.height / 2f + dy, 0))
        // Runs 50 ms of frames per poll until the drag and any fling have stopped, so callers read
        // the list at its final position.
        AppTestSupport.idleUntil { frames(50); list.scrollState == RecyclerView.SCROLL_STATE_IDLE }
    }

    /** Waits for the channel's first page (or its onboarding page). */
    private fun loaded(chat: MessageFragment): MessageFragment {
        // Counts as loaded only when the mentions fragment is attached and the shimmer placeholder
        // is gone. The extra frames then let the rows bind before callers read them.
        AppTestSupport.idleUntil { chat.mentionsFragment?.isAdded == true && chat.binding.layoutShimmer.root.visibility == View.GONE }
        frames()
        return chat
    }

    /** Opens the community from home's community tab (or with a push's [intent]). */
    private fun openCommunity(intent: Intent = AppTestSupport.communityTab(server, toHome)): MessageActivity {
        // Fails at once if the tab or push intent leads to another screen, such as an audio room.
        assertEquals(MessageActivity::class.java.name, intent.component?.className)
        // Kept in [community] so stop() can destroy it.
        val controller = Robolectric.buildActivity(MessageActivity::class.java, intent).setup().also { community = it }
        return controller.get()
    }

    private fun chatOf(activity: MessageActivity): MessageFragment {
        // The chat fragment is added only after the activity's setup, so this waits for it before
        // looking it up.
        AppTestSupport.idleUntil { activity.supportFragmentManager.fragments.any { it is MessageFragment } }
        return activity.supportFragmentManager.fragments.first { it is MessageFragment } as MessageFragment
    }

    /** Opens the [community] and its channel "#[name]" of the group "Physics". */
    private fun openChannel(name: String = "general", community: MessageActivity = openCommunity()): MessageFragment {
        val root = community.window.decorView
        // The group list comes from the server, so the test waits for the group row before tapping
        // it, then waits for the channel row that opens under it.
        AppTestSupport.idleUntil { root.findText("Physics") != null }
        // The tap goes to the whole row, not to the label, so a click listener set on the row
        // itself fires.
        AppTestSupport.tap(rowOf(root.findText("Physics")!!))
        AppTestSupport.idleUntil { root.findText("#$name") != null }
        AppTestSupport.tap(rowOf(root.findText("#$name")!!))
        return chatOf(community)
    }

    /**
     * Gives day, short month and four-digit year in the default locale and time zone. The tests
     * expect a date separator with exactly this text.
     */
    private fun day(millis: Long) = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(millis))

    @Test
    fun theDrawerCountsMentionsAndAChannelOpensAtItsNewestMessages() {
        // Exactly 24 hours before now, which puts this message on an earlier calendar day than the
        // rest.
        val yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L
        // Sent with an explicit UTC timestamp in ISO-8601 form, so the server stores it as posted
        // yesterday and not now.
        server.community().postMessageAt(channel, bob, "Bob", "Notes from yesterday",
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(yesterday)))
        // The <@id> token mentions Ann. This single message is the one the drawer's "1 @" counts.
        server.community().postMessage(channel, bob, "Bob", "<@$ann> can you bring the slides?")
        (1..11).forEach { server.community().postMessage(channel, bob, "Bob", "Message $it") }

        val community = openCommunity()
        val root = community.window.decorView
        // one unread mention, on the group and then on its channel
        AppTestSupport.idleUntil { root.findText("1 @") != null }
        AppTestSupport.tap(rowOf(root.findText("Physics")!!))
        AppTestSupport.idleUntil { root.findText("#general") != null }
        // The mention badge has to be in the #general row itself, not only on the group row.
        assertEquals(rowOf(root.findText("#general")!!), rowOf(root.findText("1 @")!!))
        AppTestSupport.tap(rowOf(root.findText("#general")!!))
        val chat = loaded(chatOf(community))
        // the newest message at the bottom, under the one before it
        val list = chat.binding.rvMessages
        // Row tops grow downward, so a larger top for Message 11 means it is drawn below Message
        // 10.
        assertTrue(rowOf(list.findText("Message 11")!!).top > rowOf(list.findText("Message 10")!!).top)
        // 13 unread messages: the pill says so
        assertEquals(View.VISIBLE, chat.binding.layoutUnreadPill.visibility)
        // Unread here is 1 (yesterday) + 1 (the mention) + 11 = 13, and the pill caps its text at
        // "9+".
        assertEquals("9+ unread", chat.binding.txtUnreadCount.text.toString())
        // at the top, a date separator above each day's first message
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        frames()
        val notes = rowOf(list.findText("Notes from yesterday")!!)
        // A smaller top means yesterday's date separator is drawn above yesterday's note.
        assertTrue(rowOf(list.findText(day(yesterday))!!).top < notes.top)
        // a message row is most of the list's height: today's separator shows once the list moves on
        list.scrollBy(0, notes.height)
        frames()
        // Today's separator now sits below yesterday's note, which places it between the two days.
        assertTrue(rowOf(list.findText(day(System.currentTimeMillis()))!!).top > rowOf(list.findText("Notes from yesterday")!!).top)
    }

    @Test
    fun theCommunityTabGoesBackToAnAudioRoomInProgress() {
        // a member picked in the channel opens an audio room
        val chat = openChannel()
        // Drives the member listener directly with Bob. It starts the audio room, which is then
        // built from the intent it started.
        AudioRoomMemberSelectListener(chat).onMemberSelected(Member(uuid = bob, firstName = "Bob"))
        val room = Robolectric.buildActivity(AudioRoomsActivity::class.java, shadowOf(chat.requireActivity()).nextStartedActivity).setup()
        // While the room is alive, the community tab leads back to AudioRoomsActivity instead of
        // the chat.
        assertEquals(AudioRoomsActivity::class.java.name, AppTestSupport.communityTab(server, toHome).component?.className)
        // once it is left, the tab opens the channels again
        room.pause().stop().destroy()
        // Once the room is destroyed, the tab leads to MessageActivity again.
        assertEquals(MessageActivity::class.java.name, AppTestSupport.communityTab(server, toHome).component?.className)
    }

    @Test
    fun withoutOrgCommunityAMembersTabOpensTheGroupsAndChannels() {
        server.community().postMessage(channel, bob, "Bob", "Hello from Bob")
        // These two org flags, with orgCommunity false on the next call, make the tab lead to
        // CommunityActivity.
        server.org().addProperty("memberChatEnabled", true)
        server.org().addProperty("membershipEnabled", true)
        val intent = AppTestSupport.communityTab(server, toHome, orgCommunity = false)
        assertEquals(CommunityActivity::class.java.name, intent.component?.className)
        // This assignment to [community] compiles only because CommunityActivity is a
        // MessageActivity, which the field's out-projected type requires.
        val screen = Robolectric.buildActivity(CommunityActivity::class.java, intent).setup().also { community = it }.get()
        val chat = loaded(openChannel(community = screen))
        // Null texts are dropped, and Bob's one message is all that remains.
        assertEquals(listOf("Hello from Bob"), chat.texts.filterNotNull())
    }

    @Test
    fun anEmptyChannelShowsItsOnboardingPage() {
        // A second channel that has no messages at all.
        server.community().addChannel(physics, "announcements", "News from the school")
        val chat = openChannel("announcements")
        AppTestSupport.idleUntil { chat.binding.root.findText("Welcome to announcements") != null }
        assertEquals(View.VISIBLE, chat.binding.layoutEmptyChannel.visibility)
    }

    @Test
    fun scrollingPagesOlderAndNewerMessagesFromTheServer() {
        // Posts 60 messages. uuids[14] is Message 15, the one that gets pinned.
        val uuids = (1..60).map { server.community().postMessage(channel, bob, "Bob", "Message $it") }
        server.community().pin(cleo, uuids[14])
        val chat = loaded(openChannel())
        // The first page holds the 20 newest, newest first: 60 down to 41.
        assertEquals((60 downTo 41).map { "Message $it" }, chat.texts.filterNotNull())
        // at the top, the page before
        scroll(chat.binding.rvMessages, toTop = true)
        AppTestSupport.idleUntil { "Message 21" in chat.texts }
        // One scroll to the top brings the 20 before them, giving 60 down to 21.
        assertEquals((60 downTo 21).map { "Message $it" }, chat.texts.filterNotNull())

        // the pinned message 15 opens the list around it, as the pinned messages screen answers
        AppTestSupport.idleUntil { chat.binding.layoutPinned.visibility == View.VISIBLE }
        AppTestSupport.tap(chat.binding.layoutPinned)
        // The server lists messages oldest first, so index 14 is Message 15, the same message as
        // uuids[14].
        val pinned = server.community().messages(channel)[14]
        // Answers the request that the pinned bar started. The result carries the pinned message's
        // id and its createdAt, and the pins screen itself is never built.
        shadowOf(chat.requireActivity()).receiveResult(shadowOf(chat.requireActivity()).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("PINNED_MESSAGE_ID", pinned.get("id").asString).putExtra("CREATED_AT", pinned.get("createdAt").asString))
        AppTestSupport.idleUntil { chat.binding.rvMessages.findText("Message 15") != null }
        // Jumping to the pin replaces the list with 35 down to 1, which is Message 15 with the 20
        // newer and 14 older messages around it.
        assertEquals((35 downTo 1).map { "Message $it" }, chat.texts.filterNotNull())
        // at the bottom, the page after
        frames()
        scroll(chat.binding.rvMessages, toTop = false)
        AppTestSupport.idleUntil { "Message 55" in chat.texts }
        // Scrolling to the bottom adds the next 20 newer messages, giving 55 down to 1.
        assertEquals((55 downTo 1).map { "Message $it" }, chat.texts.filterNotNull())
    }

    @Test
    fun aSentMessageReachesTheServerAndTheOthersButNotWhileOffline() {
        // the second user's device listens to the channel
        val heard = ArrayList<String>()
        // A separate STOMP client subscribes to the channel's topic before Ann sends, and collects
        // each payload it hears.
        val bobsDevice = Stomp.over(Stomp.ConnectionProvider.OKHTTP, "bob").apply { connect(null) }
        bobsDevice.topic("/topic/community/channel/$channel").subscribe { heard.add(it.payload) }

        val chat = loaded(openChannel())
        // nothing typed: nothing is sent
        AppTestSupport.tap(chat.binding.btnSend)
        // With the text field empty, a tap on send stores nothing on the server.
        assertTrue(server.community().messages(channel).isEmpty())
        chat.binding.edtChat.setText("Hi all")
        AppTestSupport.tap(chat.binding.btnSend)
        AppTestSupport.idleUntil { chat.binding.rvMessages.findText("Hi all") != null }
        val stored = server.community().messages(channel).single()
        assertEquals("Hi all", stored.get("text").asString)
        assertEquals("Ann", stored.getAsJsonObject("member").get("firstName").asString)
        // The one payload heard on the socket has to carry the text as a JSON field.
        assertTrue(heard.single().contains("\"text\":\"Hi all\""))
        bobsDevice.disconnect()

        // offline: the code's message, and nothing is sent
        val connectivity = chat.requireContext().getSystemService(ConnectivityManager::class.java)
        // Replaces the active network's capabilities with an empty set, so it reports no internet
        // capability.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        chat.binding.edtChat.setText("Anyone there?")
        AppTestSupport.tap(chat.binding.btnSend)
        assertEquals("Please connect to working internet connection.", ShadowToast.getTextOfLatestToast())
        // Still only the one stored message, and the text that could not be sent stays in the
        // field.
        assertEquals(1, server.community().messages(channel).size)
        assertEquals("Anyone there?", chat.binding.edtChat.text.toString())
    }

    @Test
    fun aThreadShowsItsRootAndRepliesAndTakesANewReply() {
        val question = server.community().postMessage(channel, bob, "Bob", "Who has the notes?")
        server.community().reply(question, bob, "Bob", "I do")
        val chat = openChannel()
        // The reply count label under the root message is what opens the thread.
        AppTestSupport.idleUntil { chat.binding.rvMessages.findText("1 reply") != null }
        AppTestSupport.tap(chat.binding.rvMessages.findText("1 reply")!!)
        AppTestSupport.idleUntil { chat.binding.rvReplies.findText("I do") != null }
        assertNotNull(chat.binding.frameParentMessage.findText("Who has the notes?"))
        // the root's time shows beside it, as in the channel's list
        val sent = server.community().messages(channel).first().get("createdAt").asString
        // The expected label is built with ChannelStore.formatTime from the createdAt string the
        // server stored for the root.
        assertNotNull(chat.binding.frameParentMessage.findText(app.community.media.ChannelStore.formatTime(sent)))
        assertEquals(View.VISIBLE, chat.binding.layoutInput.visibility)

        chat.binding.edtChat.setText("Me too")
        AppTestSupport.tap(chat.binding.btnSend)
        AppTestSupport.idleUntil { chat.binding.rvReplies.findText("Me too") != null }
        // The thread's label, the root's replyCount on the server and the newest stored message's
        // rootMessageUuid all reflect the new reply.
        assertEquals("2 replies", chat.binding.txtViewOlderReplies.text.toString())
        val root = server.community().messages(channel).first()
        assertEquals(2, root.get("replyCount").asInt)
        assertEquals(question, server.community().messages(channel).last().get("rootMessageUuid").asString)

        // an admin turns replies off in the channel: the thread takes no more
        server.community().allowReplies(cleo, channel, false)
        AppTestSupport.idleUntil { chat.binding.layoutInputDisabled.visibility == View.VISIBLE }
        assertEquals(View.GONE, chat.binding.layoutInput.visibility)
        assertEquals(chat.getString(R.string.replies_disabled), chat.binding.txtInputDisabled.text.toString())
    }

    @Test
    fun reactionChipsFollowEveryonesReactionsAndShowWhoReacted() {
        val quiz = server.community().postMessage(channel, bob, "Bob", "Quiz tomorrow")
        val chat = openChannel()
        val list = chat.binding.rvMessages
        AppTestSupport.idleUntil { list.findText("Quiz tomorrow") != null }
        // the other user's reaction shows as it happens
        server.community().react(quiz, bob, "Bob", ":thumbsup:", "1f44d")
        // Each poll lets 50 ms of frames pass so the rebound row can draw the reaction chip.
        AppTestSupport.idleUntil { frames(50); list.findText("👍 1") != null }

        // a tap adds mine
        AppTestSupport.tap(list.findText("👍 1")!!.parent.parent as View)
        AppTestSupport.idleUntil { frames(50); list.findText("👍 2") != null }
        val reactions = server.community().messages(channel).single().getAsJsonArray("reactions")
        // The server keeps reactions in the order they came: Bob's first, then Ann's.
        assertEquals(listOf("Bob", "Ann"), reactions.map { it.asJsonObject.getAsJsonObject("member").get("firstName").asString })

        // a long press shows who reacted
        (list.findText("👍 2")!!.parent.parent as View).performLongClick()
        // The sheet is added to the chat's child fragment manager under the tag "reactions_sheet".
        AppTestSupport.idleUntil { chat.childFragmentManager.findFragmentByTag("reactions_sheet") != null }
        val sheet = chat.childFragmentManager.findFragmentByTag("reactions_sheet") as ReactionsDialogFragment
        // Lists the reactors' names in reaction order, joined by a comma and a space.
        AppTestSupport.idleUntil { frames(50); sheet.binding.root.findText("Bob, Ann") != null }
        sheet.dismiss()

        // a second tap takes mine away
        AppTestSupport.tap(list.findText("👍 2")!!.parent.parent as View)
        AppTestSupport.idleUntil { frames(50); list.findText("👍 1") != null }
        // Only Bob's reaction is left on the server.
        assertEquals(1, server.community().messages(channel).single().getAsJsonArray("reactions").size())
    }

    @Test
    fun thePinnedBarOpensThePinsAndATapScrollsToTheMessage() {
        val uuids = (1..25).map { server.community().postMessage(channel, bob, "Bob", "Message $it") }
        // uuids[2] is Message 3.
        server.community().pin(cleo, uuids[2])
        val chat = openChannel()
        AppTestSupport.idleUntil { chat.binding.layoutPinned.visibility == View.VISIBLE }
        assertEquals("1 Pinned", chat.binding.txtPinnedCount.text.toString())
        AppTestSupport.tap(chat.binding.layoutPinned)
        // The pinned bar starts the pins screen for a result. That request is built into a real
        // activity here so its answer can be handed back later.
        val request = shadowOf(chat.requireActivity()).nextStartedActivityForResult
        val pinsScreen = Robolectric.buildActivity(PinnedMessagesActivity::class.java, request.intent).setup()
        val pins = pinsScreen.get()
        AppTestSupport.idleUntil { pins.binding.recyclerView.findText("Message 3") != null }
        // the pins are left and opened again: each new pin shows once
        pinsScreen.pause().stop().restart().start().resume()
        server.community().pin(cleo, uuids[9])
        AppTestSupport.idleUntil { pins.binding.recyclerView.findText("Message 10") != null }
        server.community().pin(cleo, uuids[10])
        AppTestSupport.idleUntil { pins.binding.recyclerView.findText("Message 11") != null }
        // Three rows: Message 3, 10 and 11, none of them doubled by the restart.
        assertEquals(3, pins.binding.recyclerView.adapter!!.itemCount)
        AppTestSupport.idleUntil { chat.binding.txtPinnedCount.text.toString() == "3 Pinned" }
        server.community().unpin(cleo, uuids[9])
        server.community().unpin(cleo, uuids[10])
        // The chat's bar follows the unpins even while the pins screen is on top of it.
        AppTestSupport.idleUntil { chat.binding.txtPinnedCount.text.toString() == "1 Pinned" }
        AppTestSupport.tap(pins.binding.recyclerView.findText("Message 3")!!)
        // A tap on a pin finishes the pins screen. Its result code and intent are then handed to
        // the chat as the answer to the chat's request.
        assertTrue(pins.isFinishing)
        shadowOf(chat.requireActivity()).receiveResult(request.intent, shadowOf(pins).resultCode, shadowOf(pins).resultIntent)
        AppTestSupport.idleUntil { chat.binding.rvMessages.findText("Message 3") != null }

        // an admin pins and unpins: the bar follows
        server.community().pin(cleo, uuids[24])
        AppTestSupport.idleUntil { chat.binding.txtPinnedCount.text.toString() == "2 Pinned" }
        server.community().unpin(cleo, uuids[2])
        server.community().unpin(cleo, uuids[24])
        AppTestSupport.idleUntil { chat.binding.layoutPinned.visibility == View.GONE }
    }

    @Test
    fun aPinnedMessageAlreadyShownOnlyScrollsAndOlderPagesStillCome() {
        val uuids = (1..25).map { server.community().postMessage(channel, bob, "Bob", "Message $it") }
        // uuids[23] is Message 24, already on the first page of the 20 newest, which runs from 25
        // down to 6.
        server.community().pin(cleo, uuids[23])
        val chat = loaded(openChannel())
        AppTestSupport.idleUntil { chat.binding.layoutPinned.visibility == View.VISIBLE }
        AppTestSupport.tap(chat.binding.layoutPinned)
        val pinned = server.community().messages(channel)[23]
        shadowOf(chat.requireActivity()).receiveResult(shadowOf(chat.requireActivity()).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("PINNED_MESSAGE_ID", pinned.get("id").asString).putExtra("CREATED_AT", pinned.get("createdAt").asString))
        frames()
        // at the top, the page before
        scroll(chat.binding.rvMessages, toTop = true)
        // Jumping to a message that is already shown must not stop paging. A scroll up still
        // brings 5 down to 1, giving all 25.
        AppTestSupport.idleUntil { "Message 1" in chat.texts }
        assertEquals((25 downTo 1).map { "Message $it" }, chat.texts.filterNotNull())
    }

    @Test
    fun deletionsBlocksAndTheConnectionShowAsTheyHappen() {
        val chat = loaded(openChannel())
        val list = chat.binding.rvMessages
        server.community().postMessage(channel, bob, "Bob", "Hello from Bob")
        val typo = server.community().postMessage(channel, bob, "Bob", "Hello form Bob")
        AppTestSupport.idleUntil { list.findText("Hello form Bob") != null }
        // the sender deletes it
        server.community().deleteMessage(bob, typo)
        AppTestSupport.idleUntil { frames(50); list.findText("Hello form Bob") == null }
        assertNotNull(list.findText("Hello from Bob"))
        // an admin blocks Bob, then lifts it
        server.community().block(cleo, bob, true)
        AppTestSupport.idleUntil { frames(50); list.findText("Message from a blocked member") != null }
        assertNull(list.findText("Hello from Bob"))
        server.community().block(cleo, bob, false)
        AppTestSupport.idleUntil { frames(50); list.findText("Hello from Bob") != null }

        // the connection drops, and comes back
        server.community().dropConnections(ann)
        AppTestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == "Trying to connect" }
        // Each poll runs a full second of frames to give the reconnect time to happen.
        AppTestSupport.idleUntil { frames(1000); ShadowToast.getTextOfLatestToast() == "Connected" }
        server.community().postMessage(channel, bob, "Bob", "Still here")
        AppTestSupport.idleUntil { frames(50); list.findText("Still here") != null }
    }

    @Test
    fun aPushForAReplyOpensItsThreadAtThatReply() {
        val question = server.community().postMessage(channel, bob, "Bob", "Who has the notes?")
        val replies = (1..3).map { server.community().reply(question, bob, "Bob", "Reply $it") }
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The org community flag goes on and the org is saved in the session before the push is
        // turned into an intent.
        server.org().addProperty("orgCommunityEnabled", true)
        SessionUtility.getInstance(app).saveOrganisation(server.orgJson(), 1)
        // The push names the channel, the thread's root and replies[1], which is Reply 2.
        val push = mapOf("title" to "Bob replied", "body" to "Reply 2", "channelUuid" to channel,
            "rootMessageUuid" to question, "messageUuid" to replies[1])
        // ChatLinkHelper builds the intent from the push bundle, and openCommunity checks that it
        // leads to MessageActivity.
        val chat = chatOf(openCommunity(ChatLinkHelper.buildContentIntent(app, PushPayloadUtils.toBundle(push))))
        AppTestSupport.idleUntil { chat.binding.rvReplies.findText("Reply 2") != null }
        assertNotNull(chat.binding.frameParentMessage.findText("Who has the notes?"))
        val target = rowOf(chat.binding.rvReplies.findText("Reply 2")!!)
        // The target reply's row background is tinted with colorPrimary95.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary95), (target.background as ColorDrawable).color)
        // Exactly one message in the thread's adapter is marked as the scroll target, and it is
        // Reply 2.
        assertEquals(listOf(replies[1]), (chat.binding.rvReplies.adapter as MessageAdapter).messages.filter { it.isScrollTarget }.map { it.uuid })
    }
}
