/*
 * Helpers that Robolectric tests use to drive the app against a local ApiServer; startServer must
 * run first, since it marks the device online and stores the server's address and organisation in
 * the session that every later screen reads. The login, community-tab and course helpers build
 * real activities, click through them and return the Intent each screen started, so a test chains
 * them, feeding logIn's result into communityTab. Waiting goes through idleUntil, which pumps the
 * main looper while network work finishes on other threads, and tap spaces clicks past the app's
 * one-second gap.
 */
package com.galridex.reader

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import android.view.View
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.activity.CourseTocActivity2
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import apiserver.ApiServer
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.SessionUtility
import org.robolectric.Shadows.shadowOf

/** The app's tenant pointed at an API server on this machine, as its settings do it. */
object AppTestSupport {
    fun startServer(): ApiServer {
        // The server's host becomes the session's custom base URL below, which is how API calls
        // reach it.
        val server = ApiServer.start()
        val app = ApplicationProvider.getApplicationContext<ApplicationLevel>()
        // the device is online
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // These capabilities are registered for the current active network, so asking the
        // ConnectivityManager about it reports internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        val session = SessionUtility.getInstance(app)
        session.customBaseUrl = server.host()
        // Saved after the base URL, into the same session; communityTab saves the organisation
        // again after changing a flag.
        session.saveOrganisation(server.orgJson(), 1)
        // Run on every start because the Compose dispatcher is shared by every test in the
        // process.
        wakeCompose()
        return server
    }

    /**
     * Compose's shared main-thread dispatcher (and the Choreographer it keeps) wait for the message
     * or frame they last asked for; a test that ended before it came left it dropped by the looper
     * reset, and compose screens would never update again. Clears those waits and hands the
     * dispatcher a task, which asks for them anew.
     */
    private fun wakeCompose() {
        // Main is a coroutine context whose interceptor element is the dispatcher itself; the cast
        // gives access to its fields.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // While either flag is true, dispatch only queues work and posts nothing, so both are
        // forced back to false.
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(ui, false)
        }
        // The Choreographer's own flag likewise stops new frame requests while it believes one is
        // pending.
        Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(ui.choreographer, false)
        // An empty task is enough: dispatching it posts a message and a frame callback again,
        // which restarts the loop.
        ui.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /**
     * Starts the Facebook SDK as the app's merged manifest starts it at launch; its own calls to Facebook
     * (settings, app events) are dropped: no network.
     */
    fun startFacebookSdk() {
        // The executor discards every task it is given, so no background SDK work ever runs.
        FacebookSdk.setExecutor { }
        // Events are sent only on an explicit flush, which these tests never request.
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY)
        FacebookSdk.setAutoLogAppEventsEnabled(false)
        // Both the application ID and the client token are set before sdkInitialize, which reads
        // them.
        FacebookSdk.setApplicationId("1234567890")
        FacebookSdk.setClientToken("client-token")
        @Suppress("DEPRECATION") FacebookSdk.sdkInitialize(ApplicationProvider.getApplicationContext())
    }

    /** Logs [email] in with [password] from the login screen; answers the intent that opens home after it. */
    fun logIn(email: String, password: String): Intent {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and clickable.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btn_login_email_big).performClick()
        // nextStartedActivity takes the intent the email button started and uses it to build the
        // real next screen.
        val screen = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        screen.binding.edtEmail.setText(email)
        screen.binding.edtPassword.setText(password)
        // tap rather than performClick, so this click is not dropped for coming too soon after the
        // button click above.
        tap(screen.binding.btnSubmit)
        // The login goes over the network; peek leaves the intent in place for the return line to
        // take.
        idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        return shadowOf(screen).nextStartedActivity
    }

    /**
     * Home, opened by [toHome] (the intent a login answers), for a member of [server]'s school community
     * ([orgCommunity] or not): taps its community tab and answers the intent of the screen that the tab opens.
     */
    fun communityTab(server: ApiServer, toHome: Intent, orgCommunity: Boolean = true): Intent {
        // Set on the server's organisation and saved into the session before home is built, so the
        // new HomeActivity finds the changed value.
        server.org().addProperty("orgCommunityEnabled", orgCommunity)
        SessionUtility.getInstance(ApplicationProvider.getApplicationContext()).saveOrganisation(server.orgJson(), 1)
        val home = Robolectric.buildActivity(HomeActivity::class.java, toHome).setup().get()
        tap(home.findViewById(R.id.community))
        // the tab opens its screen a moment after the tap
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); shadowOf(home).peekNextStartedActivity() != null }
        return shadowOf(home).nextStartedActivity
    }

    /**
     * The contents of course [courseId] as a chapter search opens them, at the item [openItem] (as
     * ChapterSearchFragment puts it); [downloaded] as a downloaded course's player opens them.
     */
    fun courseContents(courseId: String, openItem: String? = null, downloaded: Boolean = false): ActivityController<CourseTocActivity2> =
        Robolectric.buildActivity(CourseTocActivity2::class.java, Intent(ApplicationProvider.getApplicationContext(), CourseTocActivity2::class.java)
            .putExtra("COURSE_ID", courseId).putExtra("TITLE", "").putExtra("COURSE_TYPE", "normal")
            .putExtra("OPEN_ITEM", openItem).putExtra("IS_DOWNLOADED", downloaded)).setup()

    /** The intent that the contents of course [courseId] start for its item [itemId] when opened at it; the contents are then closed. */
    fun courseItemIntent(courseId: String, itemId: String, downloaded: Boolean = false): Intent {
        // The item id goes in as OPEN_ITEM, which makes the contents screen start that item by
        // itself once its data has loaded.
        val contents = courseContents(courseId, itemId, downloaded)
        idleUntil { shadowOf(contents.get()).peekNextStartedActivity() != null }
        val intent = shadowOf(contents.get()).nextStartedActivity
        // The contents screen is torn down so it does not outlive this call; the intent was
        // already taken.
        contents.pause().stop().destroy()
        return intent
    }

    /** A tap as a user makes it, a while after the last one (the app ignores taps less than a second apart). */
    fun tap(view: android.view.View) {
        // 1100 ms of looper time clears the one-second gap with some margin, and any tasks that
        // fall due meanwhile also run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        view.performClick()
    }

    /** Runs the main looper until [done] holds or 20 seconds pass (network calls run on other threads). */
    fun idleUntil(done: () -> Boolean) {
        // The deadline uses the wall clock because idle() does not advance looper time, so only
        // real time can end the loop.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives network threads real time to post their results back to the main
            // looper.
            Thread.sleep(20)
        }
        // One last idle runs whatever the final check let through; on timeout the loop just ends,
        // and the caller's next assertion decides the outcome.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
