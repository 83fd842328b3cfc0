/*
 * Covers third-party and single sign-on from the login screen against a local API server that
 * holds one user, Ann. Org flags set through orgSetting decide which sign-in routes act.
 * signInInBrowser registers a fake Custom Tabs browser, taps the button, checks the page address
 * it opens and feeds the redirect back into the running LoginActivity through onNewIntent.
 * assertLoggedInAtHome then checks the saved session and Home. Facebook is followed only as far as
 * the SDK's own activity, and SSO only as far as the web page it loads.
 */
package com.galridex.reader

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsService
import androidx.test.core.app.ApplicationProvider
import app.membership.PaymentSheetFragment
import com.facebook.FacebookActivity
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.galridex.reader.activity.SSOActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.SessionUtility
import com.google.gson.JsonPrimitive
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
import org.robolectric.shadows.ShadowToast

/**
 * Google, Kakao, Facebook and SSO sign-in from the login screen: the app's own code up to the sign-in
 * service, and for the browser flows the redirect back, checked by the API server, to Home.
 */
@RunWith(RobolectricTestRunner::class)
class SocialSignInTest {
    private lateinit var server: apiserver.ApiServer
    /**
     * Server id of Ann, compared with the user_id the app saves after each sign-in.
     */
    private lateinit var userId: String

    @Before fun start() {
        server = AppTestSupport.startServer()
        userId = server.createUser("ann@example.com", "s3cret!", "Ann")
    }

    @After fun stop() { server.stop() }

    /** The school turns [setting] on (or sets it), as its stored config says. */
    private fun orgSetting(setting: String, value: Any = true) {
        // Strings are stored as string primitives and anything else is cast to Boolean, so any
        // other value type fails with a ClassCastException.
        server.org().add(setting, if (value is String) JsonPrimitive(value) else JsonPrimitive(value as Boolean))
        // Saving the updated org into the app's session lets the login screen built afterwards see
        // the setting.
        SessionUtility.getInstance(ApplicationProvider.getApplicationContext()).saveOrganisation(server.orgJson(), 1)
    }

    /**
     * With a Custom Tabs browser on the device, taps [button] on the login screen, checks the sign-in page
     * it opens, signs Ann in there ([redirect] is where the page sends the browser back) and hands that
     * address to the app as the browser does: LoginActivity (singleTask) gets it through onNewIntent.
     */
    private fun signInInBrowser(
        button: Int?, page: String, start: Intent? = null,
        redirect: (String) -> String = { server.signInAt(it, "ann@example.com") }
    ): LoginActivity {
        // Registers an activity that views http and https addresses and a Custom Tabs connection
        // service, so the app finds a browser that supports Custom Tabs.
        val browser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
        val tab = ComponentName("org.example.browser", "org.example.browser.Tab")
        val tabService = ComponentName("org.example.browser", "org.example.browser.TabService")
        browser.addActivityIfNotPresent(tab)
        browser.addIntentFilterForActivity(tab, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addDataScheme("https") })
        browser.addServiceIfNotPresent(tabService)
        browser.addIntentFilterForService(tabService, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))

        // start is null for the plain login screen, or the intent another screen started, as the
        // guest test passes in.
        val controller = Robolectric.buildActivity(LoginActivity::class.java, start).setup()
        val login = controller.get()
        // With no button, the start intent alone must make the login screen open the sign-in page.
        if (button != null) AppTestSupport.tap(login.findViewById<View>(button))
        val opened = shadowOf(login).nextStartedActivity.dataString!!
        // The page must be on the test server's host, with the path and redirect parameter each
        // caller expects.
        assertEquals("https://${server.host()}$page", opened)
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(redirect(opened))).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving the redirect checks that the app's declared intent filters route that address
        // back to the login screen.
        assertEquals(LoginActivity::class.java.name, login.packageManager.resolveActivity(back, 0)?.activityInfo?.name)
        // newIntent delivers the redirect to the existing login instance, as a singleTask activity
        // receives it, rather than building a new one.
        controller.newIntent(back)
        // Success starts a screen and failure shows a toast, so either one ends the wait.
        AppTestSupport.idleUntil { shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0 }
        return login
    }

    private fun assertLoggedInAtHome(login: LoginActivity, group: String) {
        val home = shadowOf(login).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        val session = SessionUtility.getInstance(login)
        assertTrue(session.isLoggedIn)
        assertEquals(userId, session.credentialsMap["user_id"])
        // Home is told which service the user signed in with, for example google or kakao.
        assertEquals(group, home.getStringExtra("group"))
        // Home must stay open once the session is saved.
        assertFalse(Robolectric.buildActivity(HomeActivity::class.java, home).setup().get().isFinishing)
    }

    @Test
    fun googleSignInLogsIn() {
        orgSetting("loginWithGoogle")
        val login = signInInBrowser(R.id.btn_login_google_big, "/t/public/google/authenticate?redirectUri=exampleapp://login.example")
        assertLoggedInAtHome(login, "google")
    }

    @Test
    fun kakaoSignInLogsIn() {
        orgSetting("defaultKakaoLoginEnabled")
        // Kakao's page uses a different path and the redirectUrl parameter, unlike Google's
        // redirectUri.
        val login = signInInBrowser(R.id.btn_login_kakao_big, "/public/kakao/authenticate?redirectUrl=exampleapp://login.example")
        assertLoggedInAtHome(login, "kakao")
    }

    /** A guest's Login on a live session's payment sheet goes straight to Google's page, and back to the session. */
    @Test
    fun aLiveSessionGuestSignsInWithGoogleAndReturnsToTheSession() {
        val now = System.currentTimeMillis()
        // The session starts 48 hours from now and ends an hour later.
        val id = server.liveSessions().addSession("Algebra live", now + 48 * 3_600_000L, now + 49 * 3_600_000L, 0.0)
        val guest = Robolectric.buildActivity(LiveSessionsLandingPageActivity::class.java,
            Intent(ApplicationProvider.getApplicationContext(), LiveSessionsLandingPageActivity::class.java).putExtra("ITEM_ID", id)).setup().get()
        // The register button switches to the free-seat label once the session has loaded.
        AppTestSupport.idleUntil { guest.binding.registerBtn.text == guest.getString(R.string.claim_free_seat) }
        AppTestSupport.tap(guest.binding.registerBtn)
        AppTestSupport.idleUntil { guest.supportFragmentManager.fragments.any { it is PaymentSheetFragment } }
        // The sheet's login text is a direct child of its root view, and first throws if no child
        // carries the login string.
        val sheet = guest.supportFragmentManager.fragments.first { it is PaymentSheetFragment }.requireView() as ViewGroup
        (0 until sheet.childCount).map { sheet.getChildAt(it) }.first { (it as? TextView)?.text == guest.getString(R.string.login) }.performClick()

        // No Google flag is set for the org here, yet the login screen built from the sheet's
        // intent goes straight to Google's page without any tap.
        val login = signInInBrowser(null, "/t/public/google/authenticate?redirectUri=exampleapp://login.example", shadowOf(guest).nextStartedActivity)
        val back = shadowOf(login).nextStartedActivity
        // After sign-in the app returns to the same session rather than to Home.
        assertEquals(LiveSessionsLandingPageActivity::class.java.name, back?.component?.className)
        assertEquals(id, back.getStringExtra("ITEM_ID"))
        assertEquals(userId, SessionUtility.getInstance(login).credentialsMap["user_id"])
    }

    @Test
    fun aTokenTheServerCannotCheckIsRefused() {
        orgSetting("loginWithGoogle")
        // This redirect skips the server sign-in and carries made-up tokens, which the server
        // cannot verify.
        val login = signInInBrowser(R.id.btn_login_google_big, "/t/public/google/authenticate?redirectUri=exampleapp://login.example") {
            "exampleapp://login.example?id_token=made-up&code=made-up"
        }
        assertEquals("Your sign-in could not be verified. Please try again.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(SessionUtility.getInstance(login).isLoggedIn)
    }

    @Test
    fun facebookLoginAsksTheFacebookSdk() {
        // Initialises the Facebook SDK before the login screen is built.
        AppTestSupport.startFacebookSdk()
        orgSetting("loginWithFb")

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        AppTestSupport.tap(login.findViewById<View>(R.id.btn_login_facebook_big))
        // Facebook's flow is started for a result, so it is read from that queue.
        val facebook = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(FacebookActivity::class.java.name, facebook.component?.className)
        val request = facebook.getBundleExtra(LoginFragment.REQUEST_KEY)?.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)
        // The login request travels in a bundle the SDK passes to its activity, and its
        // permissions must include email.
        assertTrue(request!!.permissions.contains("email"))
    }

    @Test
    fun ssoOpensTheSchoolsSignOnPage() {
        // With SSO on and a sign-on address set, the login screen finishes during setup and starts
        // the SSO screen instead.
        orgSetting("ssoEnabled")
        orgSetting("ssoLoginUrl", "https://sso.sampleschool.example/login")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(login.isFinishing)
        val next = shadowOf(login).nextStartedActivity
        assertEquals(SSOActivity::class.java.name, next.component?.className)
        val sso = Robolectric.buildActivity(SSOActivity::class.java, next).setup().get()
        // The SSO screen's content root holds a WebView as its first child, and the cast fails if
        // it does not.
        val page = sso.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://sso.sampleschool.example/login", shadowOf(page).lastLoadedUrl)
    }
}
