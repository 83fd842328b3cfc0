/*
 * Runs the login screens under Robolectric against an in-process API server that holds one user:
 * email login with the right and a wrong password, skipping login as a guest, and logging out
 * through the home screen. The shared logIn helper goes from the login screen to the email form
 * and submits it. It then waits until the form either starts another activity or shows a toast.
 * Each test then checks which of the two happened and whether SessionUtility records a login.
 */
package com.galridex.reader

import android.content.Intent
import android.view.View
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.onboarding.activities.LoginActivity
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
import org.robolectric.shadows.ShadowToast

/** Log in with email and password against the API server, skip as a guest, log out. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: apiserver.ApiServer

    @Before fun start() {
        server = AppTestSupport.startServer()
        server.createUser("ann@example.com", "s3cret!", "Ann")
    }

    @After fun stop() { server.stop() }

    private fun loginScreen() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Returns the email form after it has reacted to the submitted credentials.
     */
    private fun logIn(password: String): EmailPhoneLoginActivity {
        val login = loginScreen()
        login.findViewById<View>(R.id.btn_login_email_big).performClick()
        val next = shadowOf(login).nextStartedActivity
        // Fails the test early if the email button opens anything but the email form.
        assertEquals(EmailPhoneLoginActivity::class.java.name, next.component?.className)
        val screen = Robolectric.buildActivity(EmailPhoneLoginActivity::class.java, next).setup().get()
        screen.binding.edtEmail.setText("ann@example.com")
        screen.binding.edtPassword.setText(password)
        AppTestSupport.tap(screen.binding.btnSubmit)
        // Success starts another activity and failure shows a toast, so the wait ends on either
        // and the caller checks which one happened.
        AppTestSupport.idleUntil { shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0 }
        return screen
    }

    @Test
    fun emailAndPasswordLogIn() {
        val screen = logIn("s3cret!")
        val home = shadowOf(screen).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertTrue(SessionUtility.getInstance(screen).isLoggedIn)
        // Building home from the login's Intent and finding it not finishing shows that the
        // logged-in home stays open.
        assertFalse(Robolectric.buildActivity(HomeActivity::class.java, home).setup().get().isFinishing)
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStays() {
        val screen = logIn("wrong")
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast())
        // Nothing is started after the error, so the user stays on the form.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)
        assertFalse(SessionUtility.getInstance(screen).isLoggedIn)
    }

    @Test
    fun skipOpensHomeAsGuest() {
        val login = loginScreen()
        login.findViewById<View>(R.id.txt_skip_login).performClick()
        val home = shadowOf(login).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // Skipping opens home without storing a login, and home stays open for the guest.
        assertFalse(SessionUtility.getInstance(login).isLoggedIn)
        assertFalse(Robolectric.buildActivity(HomeActivity::class.java, home).setup().get().isFinishing)
    }

    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        // The LOGOUT tab extra makes home log the user out as soon as it starts.
        val toHome = shadowOf(logIn("s3cret!")).nextStartedActivity.putExtra("GO_TO_TAB", "LOGOUT")
        val home = Robolectric.buildActivity(HomeActivity::class.java, toHome).setup().get()
        // The logout completes asynchronously, so the test waits for home to start the next
        // activity.
        AppTestSupport.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("is_logout", false))
        assertFalse(SessionUtility.getInstance(home).isLoggedIn)
        // The elvis operator treats a missing user_id the same as an empty one, so either result
        // passes.
        assertEquals("", SessionUtility.getInstance(home).credentialsMap["user_id"] ?: "")
    }
}
