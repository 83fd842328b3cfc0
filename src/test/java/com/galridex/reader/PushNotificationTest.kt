/*
 * Robolectric tests that hand push payloads straight to the app's messaging service and check what
 * the platform's notification manager ends up holding. start() sets up a test server with Ann, a
 * Physics channel and community turned on, logs Ann in through the real login screens, and stops
 * those screens so the app counts as backgrounded. Only then does it create the service. receive()
 * builds the data payload of a channel message, and shown() reads back every posted notification,
 * group summaries included. openCommunity() records the screen it opens so that stop() can tear it
 * down before the server stops.
 */
package com.galridex.reader

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.community.media.PushPayloadUtils
import appstate.AppForegroundState
import com.community.activities.MessageActivity
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.ChatLinkHelper
import com.galridex.reader.utility.PushMessagingService
import com.galridex.reader.utility.SessionUtility
import com.google.firebase.messaging.RemoteMessage
import community.ui.MessageFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlin.concurrent.thread

/** Pushes, as the push service hands them to the app's messaging service: notifications, their taps, the token. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    /**
     * A fresh test server for each test, started before anything else in start() and stopped last
     * in stop().
     */
    private lateinit var server: apiserver.ApiServer
    /**
     * The id that createUser returns for Ann; the token test looks up the server's stored push
     * tokens by it.
     */
    private lateinit var ann: String
    /**
     * The channel's uuid; every push carries it as channelUuid, and the opened chat's arguments
     * are compared against it.
     */
    private lateinit var channel: String
    private val app get() = ApplicationProvider.getApplicationContext<ApplicationLevel>()
    private lateinit var service: PushMessagingService
    /**
     * Stays null until openCommunity runs, so stop() only tears down a community screen that some
     * test actually opened.
     */
    private var community: ActivityController<MessageActivity>? = null

    /**
     * The organisation is saved into the session after orgCommunityEnabled is added, so the saved
     * JSON already carries the flag when login starts.
     */
    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
        channel = server.community().addChannel(server.community().addEntity("Physics"), "general", "Questions and notes")
        server.org().addProperty("orgCommunityEnabled", true)
        SessionUtility.getInstance(app).saveOrganisation(server.orgJson(), 1)
        // Robolectric keeps this count for the whole run: activities that earlier tests left started do not
        // belong to this test's app
        AppForegroundState::class.java.getDeclaredField("startedActivities").apply { isAccessible = true }.setInt(null, 0)
        // Tapping the big email button starts EmailPhoneLoginActivity, and the intent it started
        // is handed to buildActivity to run that screen.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        login.get().findViewById<View>(R.id.btn_login_email_big).performClick()
        val screen = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, shadowOf(login.get()).nextStartedActivity).setup()
        screen.get().binding.edtEmail.setText("ann@example.com")
        screen.get().binding.edtPassword.setText("s3cret!")
        AppTestSupport.tap(screen.get().binding.btnSubmit)
        // The login counts as done once submitting starts a further screen; that screen is never
        // built, so only the two login screens were ever started.
        AppTestSupport.idleUntil { shadowOf(screen.get()).peekNextStartedActivity() != null }
        // the app goes to the background
        screen.pause().stop()
        // With the started-activity count reset and both login screens stopped, no activity counts
        // as started, which is what makes the app background for pushes.
        login.pause().stop()
        // The service is created only after login, so it runs against the logged-in session.
        service = Robolectric.buildService(PushMessagingService::class.java).create().get()
    }

    @After fun stop() {
        // The safe calls skip tests that never opened the community screen.
        community?.pause()?.stop()?.destroy()
        server.stop()
    }

    /** A message in #general of Physics, as the push service hands it over. */
    private fun receive(title: String, body: String, group: String? = "Physics") {
        // The payload that marks a channel message: category channelMessage plus the channel's
        // uuid; title and body become the notification's text.
        val data = mutableMapOf("title" to title, "body" to body, "category" to "channelMessage", "channelUuid" to channel)
        // With group = null the course_name key is left out entirely rather than sent empty, which
        // is how a push without a group is produced.
        if (group != null) data["course_name"] = group
        service.onMessageReceived(RemoteMessage(data, null))
    }

    /**
     * Every notification posted through the NotificationManager as Robolectric's shadow records
     * it, so group summaries appear here alongside the messages.
     */
    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Infix `and` binds tighter than `!=`, so this masks the flags first and then compares the
     * result with zero.
     */
    private val Notification.isSummary get() = flags and Notification.FLAG_GROUP_SUMMARY != 0
    /**
     * Reads the title with getString, so it is null when the extra is missing or not a String.
     */
    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)

    /** Opens the community screen with [intent], and its chat. */
    private fun openCommunity(intent: Intent): MessageFragment {
        // The controller is stored in community so that stop() can pause, stop and destroy it.
        val activity = Robolectric.buildActivity(MessageActivity::class.java, intent).setup().also { community = it }.get()
        // The chat fragment is added after setup returns, so the looper is idled until it shows up
        // in the fragment manager.
        AppTestSupport.idleUntil { activity.supportFragmentManager.fragments.any { it is MessageFragment } }
        return activity.supportFragmentManager.fragments.first { it is MessageFragment } as MessageFragment
    }

    /**
     * A single push leads to one message notification whose title, text and group (course_name)
     * come from the payload, and whose tap opens the community screen on that channel.
     */
    @Test
    fun aCommunityPushShowsItsNotificationAndItsTapOpensTheChannel() {
        receive("Bob in #general", "Who has the notes?")
        // single fails unless exactly one non-summary notification was posted; any summary is
        // ignored.
        val notification = shown().single { !it.isSummary }
        assertEquals("Bob in #general", notification.title)
        assertEquals("Who has the notes?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Physics", notification.group)

        // The intent stored in the notification's PendingIntent, meaning what a tap would send; it
        // is then used to launch the screen for real.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MessageActivity::class.java.name, tap.component?.className)
        val chat = openCommunity(tap)
        val header = ArrayList<View>()
        // findViewsWithText matches any view whose text contains "#general", whatever its case, so
        // the assertion only needs one such view to be visible.
        chat.requireActivity().window.decorView.findViewsWithText(header, "#general", View.FIND_VIEWS_WITH_TEXT)
        assertTrue(header.any { it.isShown })
        // The chat fragment's arguments carry a NOTIFICATION_EXTRAS bundle that marks the launch
        // as coming from a notification and names the channel.
        val extras = chat.requireArguments().getBundle("NOTIFICATION_EXTRAS")!!
        assertTrue(extras.getBoolean("IS_NOTIFICATION"))
        assertEquals(channel, extras.getString("channelUuid"))
    }

    @Test
    fun aGroupedPushJoinsItsGroupAndAnUngroupedOneShowsAlone() {
        // Two pushes with the same course_name: exactly one summary is expected for "Physics",
        // plus one child for each push.
        receive("Bob in #general", "Who has the notes?")
        receive("Cleo in #general", "I do")
        val physics = shown().filter { it.group == "Physics" }
        assertEquals(1, physics.count { it.isSummary })
        // The titles are sorted before comparing, so the order the manager returns them in does
        // not matter.
        assertEquals(listOf("Bob in #general", "Cleo in #general"), physics.filter { !it.isSummary }.map { it.title }.sorted())

        // Without course_name the notification gets no group, and the total summary count stays at
        // one, the Physics summary.
        receive("Course update", "A new chapter is out", group = null)
        assertEquals(null, shown().single { it.title == "Course update" }.group)
        assertEquals(1, shown().count { it.isSummary })
    }

    @Test
    fun aPushWhileTheAppIsOpenOnTheChannelShowsNothing() {
        // The same channel is opened the way a chat link opens it, and the screen stays resumed,
        // so the app is in the foreground on that channel.
        val data = mapOf("channelUuid" to channel)
        openCommunity(ChatLinkHelper.buildContentIntent(app, PushPayloadUtils.toBundle(data)))
        receive("Bob in #general", "Who has the notes?")
        // Nothing at all is posted, not even a group summary.
        assertEquals(0, shown().size)

        // once the app is in the background, the same push shows
        community!!.pause().stop()
        receive("Bob in #general", "Who has the notes?")
        // Only non-summary notifications are counted, so the check holds whether or not a summary
        // comes with the message.
        assertEquals(1, shown().count { !it.isSummary })
    }

    /**
     * The token given to onNewToken is sent to the server against the logged-in user and is also
     * kept in the session.
     */
    @Test
    fun aNewTokenIsSentToTheServerForTheUser() {
        // the push service hands a token over on a thread of its own
        thread { service.onNewToken("push-token-1") }.join()
        // The server keeps Ann's tokens as a map from token to platform.
        assertEquals(mapOf("push-token-1" to "ANDROID"), server.push().tokens(ann))
        // and it goes with the next login
        assertEquals("push-token-1", SessionUtility.getInstance(app).fcmPushToken)
    }
}
