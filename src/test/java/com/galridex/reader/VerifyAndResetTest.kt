/*
 * Exercises email and phone verification and the password reset on EmailPhoneLoginActivity against
 * the local test server. The server records the one-time codes it sends, so the tests can read
 * them back and type them in. Screens are built by hand from the intents captured when a tap would
 * start them, and the email login screen is always reached through the login screen's email
 * button. The verification tests log in first, then submit, wait for the OTP view, enter the
 * server's last code and check the toast, the session's user flags and the server's user record.
 */
package com.galridex.reader

import android.app.Activity
import android.content.Intent
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.SessionUtility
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import resources.StringRes
import java.time.Duration

/** Verify email and phone with the codes the server sends; reset a forgotten password. */
@RunWith(RobolectricTestRunner::class)
class VerifyAndResetTest {
    private lateinit var server: apiserver.ApiServer
    /**
     * The address of the user created in start; the tests look up codes and server records by it.
     */
    private val email = "ann@example.com"

    @Before fun start() {
        server = AppTestSupport.startServer()
        server.createUser(email, "s3cret!", "Ann")
    }

    @After fun stop() { server.stop() }

    /** The email login screen, as the login screen's email button opens it. */
    private fun emailLoginScreen(): EmailPhoneLoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btn_login_email_big).performClick()
        return Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    /** Logs Ann in; returns the intent that opens home. */
    private fun logIn(): Intent {
        // Logs in through the email screen rather than a shared helper, so the session holds this
        // user afterwards.
        val screen = emailLoginScreen()
        screen.binding.edtEmail.setText(email)
        screen.binding.edtPassword.setText("s3cret!")
        AppTestSupport.tap(screen.binding.btnSubmit)
        // Login goes to the server, so the helper waits until the screen starts its next activity.
        AppTestSupport.idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        return shadowOf(screen).nextStartedActivity
    }

    /** Types [code] into the OTP box (a full code submits itself), a while after the last tap. */
    private fun enterCode(screen: EmailPhoneLoginActivity, code: String) {
        // Moves the clock 1.1 s forward before the code is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        screen.binding.otpView.setText(code)
        // An accepted code finishes the screen; waiting on isFinishing covers the server round
        // trip.
        AppTestSupport.idleUntil { screen.isFinishing }
    }

    @Test
    fun verifyEmailWithTheCodeSent() {
        server.org().addProperty("userEmailVerify", true)
        // The email-verification requirement takes effect only once the organisation is saved into
        // the session.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveOrganisation(server.orgJson(), 1)
        val home = Robolectric.buildActivity(HomeActivity::class.java, logIn()).setup().get()
        // the library tab asks for the verifications the org requires
        AppTestSupport.tap(home.findViewById(R.id.library))
        // The check runs after the tab tap, so the test waits for the started verify intent.
        AppTestSupport.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val verify = shadowOf(home).nextStartedActivity
        assertTrue(verify.getBooleanExtra("IS_VERIFY_EMAIL", false))
        val screen = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, verify).setup().get()
        // The verify screen opens with the user's email already filled in.
        assertEquals(email, screen.binding.edtEmail.text.toString())
        AppTestSupport.tap(screen.binding.btnSubmit)
        // Submitting asks the server for a code; the OTP view appears once it is sent.
        AppTestSupport.idleUntil { screen.binding.otpView.visibility == View.VISIBLE }
        enterCode(screen, server.lastOtpFor(email))

        assertEquals("Email verified successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(SessionUtility.getInstance(screen).getUserFlag("emailVerified"))
        // Both sides are checked: the session's flag and the server's stored user.
        assertTrue(server.userByEmail(email)["emailVerified"].asBoolean)
    }

    @Test
    fun verifyPhoneWithTheCodeSent() {
        // Only the login's effect on the session is needed; the returned home intent is dropped.
        logIn()
        // the extras HomeActivity sends when the org asks for a verified phone
        val verify = Intent(ApplicationLevel.getInstance(), EmailPhoneLoginActivity::class.java)
            .putExtra("IS_VERIFY_PHONE", true).putExtra("PHONE_NUMBER", "9876543210").putExtra("UPDATE_PROFILE", true)
        val screen = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, verify).setup().get()
        screen.binding.edtPhoneNumber.setText("9876543210")
        AppTestSupport.tap(screen.binding.btnSubmit)
        AppTestSupport.idleUntil { screen.binding.otpView.visibility == View.VISIBLE }
        // The server files the code under the full number, the picker's country code with a plus
        // followed by the digits, so the key is built the same way.
        val phone = screen.binding.countryCodePicker.selectedCountryCodeWithPlus + "9876543210"
        enterCode(screen, server.lastOtpFor(phone))

        assertEquals("Phone verified successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The screen hands RESULT_OK back to its caller, with IS_VERIFY_PHONE set.
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("IS_VERIFY_PHONE", false))
        assertTrue(SessionUtility.getInstance(screen).getUserFlag("phoneVerified"))
        val user = server.userByEmail(email)
        assertTrue(user["phoneVerified"].asBoolean)
        // The server now stores the full number, including the country code.
        assertEquals(phone, user["phone"].asString)
    }

    @Test
    fun forgotPasswordSendsTheResetLink() {
        val screen = emailLoginScreen()
        screen.binding.edtEmail.setText(email)
        // This action link under the email field starts the forgotten-password flow, which asks
        // for confirmation first.
        screen.binding.actionLinkText.performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until a newer dialog replaces the confirmation; the identity comparison tells the
        // two dialog objects apart.
        AppTestSupport.idleUntil { ShadowDialog.getLatestDialog() !== confirm }

        // The reset request makes the server record a code for the email.
        assertNotNull(server.lastOtpFor(email))
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The message is the localized success text with the email inserted into it.
        assertEquals(ApplicationLevel.getInstance().getLocalizedString(StringRes.reset_password_success_msg, "reset_password_success_msg", email), message)
    }

    @Test
    fun forgotPasswordWithoutEmailShowsTheValidationMessage() {
        val screen = emailLoginScreen()
        // No email has been typed.
        screen.binding.actionLinkText.performClick()

        // The error sits on the email input layout, and no dialog or server request follows.
        assertEquals(ApplicationLevel.getInstance().getLocalizedString(StringRes.valid_email_id_alert, "valid_email_id_alert"), screen.binding.emailotplyt.error?.toString())
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(server.lastOtpFor(email))
    }
}
