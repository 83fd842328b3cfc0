/*
 * Exercises OTP login and sign-up under Robolectric against the test's API server. LoginActivity
 * takes a phone number or an email and starts EmailPhoneLoginActivity for it; the test then reads
 * the OTP the server recorded and types it in. Success means HomeActivity was started and the
 * session holds the expected user id; failure means the Invalid OTP toast appeared. start()
 * creates one account on the shared phone. Tests add accounts or org properties, and must call
 * saveOrg() so the session sees those changes before any screen is built.
 */
package com.galridex.reader

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.SessionUtility
import com.google.gson.JsonObject
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Log in with a phone OTP (one account or one of several on the phone) and sign up with an email OTP. */
@RunWith(RobolectricTestRunner::class)
class OtpLoginTest {
    /**
     * Lets the tests click nodes in the compose account chooser that EmailPhoneLoginActivity
     * shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var server: apiserver.ApiServer
    /**
     * The id of the account created in start(), which phone logins are expected to reach.
     */
    private lateinit var annId: String
    /**
     * Fetched from ApplicationProvider on each use and typed as ApplicationLevel.
     */
    private val app get() = ApplicationProvider.getApplicationContext<ApplicationLevel>()
    /**
     * The number in international form; the server records OTPs under this key, and it is the
     * extra LoginActivity must pass on.
     */
    private val phone = "+919876543210"

    @Before fun start() {
        server = AppTestSupport.startServer()
        annId = server.createUser("ann@example.com", "s3cret!", "Ann")
        server.setPhone("ann@example.com", phone)
    }

    @After fun stop() { server.stop() }

    /** Stores the school's changed config, as the app stores it. */
    private fun saveOrg() = SessionUtility.getInstance(app).saveOrganisation(server.orgJson(), 1)

    /** The login screen's mobile login: the number gets an OTP, and the OTP screen opens for it. */
    private fun requestPhoneOtp(intent: Intent? = null): EmailPhoneLoginActivity {
        // Turns on OTP login and copies the org into the session, then builds the login screen,
        // optionally from a given intent such as the one logout started.
        server.org().addProperty("loginWithOTP", true)
        saveOrg()
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // Setting the picker to IN is what turns the ten typed digits into phone.
        login.findViewById<CountryCodePicker>(R.id.ccp).setCountryForNameCode("IN")
        login.findViewById<EditText>(R.id.edit_profile_phone).setText("9876543210")
        AppTestSupport.tap(login.findViewById(R.id.btn_login_phone_number_next))
        // Waits until the tap on next has started the OTP screen; by then the number extra must
        // already be the full +91 number.
        AppTestSupport.idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(phone, next.getStringExtra("MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW"))
        return Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, next).setup().get()
    }

    /** Types [otp] into the OTP box (a full code submits itself) and waits for [done]. */
    private fun enterOtp(screen: EmailPhoneLoginActivity, otp: String?, done: () -> Boolean = { started(screen) != null }) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        ShadowToast.reset() // a toast of an earlier step would end the wait before the answer
        screen.binding.otpView.setText(otp)
        // The wait ends on the caller's condition or on any toast, so a rejected OTP returns as
        // soon as its toast appears; by default the condition is a started activity.
        AppTestSupport.idleUntil { done() || ShadowToast.shownToastCount() > 0 }
    }

    /**
     * Peeks rather than takes, so the intent stays queued for a later nextStartedActivity.
     */
    private fun started(screen: EmailPhoneLoginActivity): Intent? = shadowOf(screen).peekNextStartedActivity()

    /**
     * Takes the next started intent and checks that it is home, that the session is logged in, and
     * that its user_id equals userId.
     */
    private fun assertHomeOpensFor(screen: EmailPhoneLoginActivity, userId: String) {
        assertEquals(HomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(SessionUtility.getInstance(app).isLoggedIn)
        assertEquals(userId, SessionUtility.getInstance(app).credentialsMap["user_id"])
    }

    @Test
    fun phoneOtpLogIn() {
        val screen = requestPhoneOtp()
        enterOtp(screen, server.lastOtpFor(phone))
        assertHomeOpensFor(screen, annId)
    }

    /** The login screen's one box for an email or a phone: a ten-digit number that begins with 91 gets its OTP and logs in. */
    @Test
    fun aNumberBeginningWith91LogsInFromTheEmailOrPhoneBox() {
        // The account's number is changed so that its ten local digits begin with 91; the expected
        // +919123456780 shows that the 91 is kept as part of the local number, not read as the
        // country code.
        server.setPhone("ann@example.com", "+919123456780")
        server.org().addProperty("alternateLoginSupport", true)
        saveOrg()
        // No country picker is set on this path; the saved IN code is the only country the test
        // supplies.
        SessionUtility.getInstance(app).saveCountryCode("IN")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_email_phone).setText("9123456780")
        AppTestSupport.tap(login.findViewById(R.id.btn_login_phone_number_next))
        AppTestSupport.idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        val next = shadowOf(login).nextStartedActivity
        assertEquals("+919123456780", next?.getStringExtra("MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW"))
        val screen = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, next).setup().get()
        enterOtp(screen, server.lastOtpFor("+919123456780"))
        assertHomeOpensFor(screen, annId)
    }

    @Test
    fun wrongPhoneOtpShowsTheErrorAndStays() {
        val screen = requestPhoneOtp()
        val otp = server.lastOtpFor(phone)!!
        // The wrong code is the real one plus one, wrapped to four digits: 1234 gives 1235 and
        // 9999 gives 0000, so it differs from any four-digit real code.
        enterOtp(screen, ((otp.toInt() + 1) % 10000).toString().padStart(4, '0'))
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast())
        assertNull(started(screen))
        assertFalse(SessionUtility.getInstance(app).isLoggedIn)
        // A wrong attempt leaves the issued OTP unchanged on the server.
        assertEquals(otp, server.lastOtpFor(phone))
    }

    @Test
    fun emailOtpSignUp() {
        // With websiteV2 in the org's UIConfig, this sign-up path takes a name and an email and
        // confirms with an emailed OTP.
        server.org().add("UIConfig", JsonObject().apply { addProperty("websiteV2", true) })
        saveOrg()
        // IS_SIGN_UP opens the login screen in sign-up mode; the big email button then leads to
        // the email screen.
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("IS_SIGN_UP", true)).setup().get()
        login.findViewById<View>(R.id.btn_login_email_big).performClick()
        val screen = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        screen.binding.nameInput.setText("Cara")
        screen.binding.edtEmail.setText("cara@example.com")
        AppTestSupport.tap(screen.binding.btnSubmit)
        // Both conditions are needed: the code is read only once the server has recorded it, and
        // typed only once its box is on screen.
        AppTestSupport.idleUntil { server.lastOtpFor("cara@example.com") != null && screen.binding.otpView.visibility == View.VISIBLE }
        enterOtp(screen, server.lastOtpFor("cara@example.com"))
        val home = shadowOf(screen).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertTrue(SessionUtility.getInstance(app).isLoggedIn)
        // The name typed at sign-up is saved as the user's fname.
        assertEquals("Cara", SessionUtility.getInstance(app).getUserJsonString("fname"))
    }

    @Test
    fun chooseOneOfTheAccountsOfAPhone() {
        // A second account on the same phone makes the accepted OTP show the account chooser
        // instead of going home, so the wait here is for the compose view.
        val bobId = server.createUser("bob@example.com", "pw", "Bob")
        server.setPhone("bob@example.com", phone)
        val screen = requestPhoneOtp()
        enterOtp(screen, server.lastOtpFor(phone)) { screen.binding.composeView.visibility == View.VISIBLE }
        compose.onNodeWithText("bob@example.com").performClick()
        compose.onNodeWithText(screen.getString(R.string.use_this_email)).performClick()
        AppTestSupport.idleUntil { started(screen) != null }
        assertHomeOpensFor(screen, bobId)
    }

    /** Log in with a password, log out from the account tab, then log in with a phone OTP on the same device. */
    @Test
    fun phoneOtpLogInAfterALogout() {
        server.org().addProperty("loginWithOTP", true)
        saveOrg()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btn_login_email_big).performClick()
        // First comes a password login through the email screen, whose started intent builds home.
        val first = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        first.binding.edtEmail.setText("ann@example.com")
        first.binding.edtPassword.setText("s3cret!")
        AppTestSupport.tap(first.binding.btnSubmit)
        AppTestSupport.idleUntil { started(first) != null }
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        AppTestSupport.tap(home.findViewById(R.id.account))
        // Waits until a view with the logout text exists anywhere under the decor view.
        AppTestSupport.idleUntil { home.window.decorView.findViewWithText(home.getString(R.string.logout)) != null }
        AppTestSupport.tap(home.window.decorView.findViewWithText(home.getString(R.string.logout))!!)
        assertFalse(SessionUtility.getInstance(app).isLoggedIn)
        val toLogin = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, toLogin.component?.className)
        // The LoginActivity intent that logout started is reused, so the OTP login runs as it
        // would after a real logout.
        val screen = requestPhoneOtp(toLogin)
        val otp = server.lastOtpFor(phone)!!
        // One wrong code first; the second enterOtp resets the toasts, so its wait ends on home or
        // on a new toast rather than the old one.
        enterOtp(screen, ((otp.toInt() + 1) % 10000).toString().padStart(4, '0'))
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast())
        enterOtp(screen, otp)
        assertHomeOpensFor(screen, annId)
    }

    /**
     * A depth-first search for the first TextView whose text equals text exactly; returns null
     * when nothing matches.
     */
    private fun View.findViewWithText(text: String): View? = when {
        this is android.widget.TextView && this.text.toString() == text -> this
        this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findViewWithText(text) }
        else -> null
    }
}
