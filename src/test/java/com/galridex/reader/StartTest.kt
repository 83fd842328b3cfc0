/*
 * Checks where the launcher sends the user. With no stored session it opens the login screen, and
 * with stored login details for an existing server user it opens Home. launch builds the launcher,
 * which must finish itself, and returns the intent it started. Each test then builds that screen
 * and checks that it stays open.
 */
package com.galridex.reader

import com.galridex.reader.activity.LauncherActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.SessionUtility
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start: the launcher routes by the stored session, and the screen it opens runs. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: apiserver.ApiServer

    @Before fun start() { server = AppTestSupport.startServer() }
    @After fun stop() { server.stop() }

    private fun launch(): android.content.Intent {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The launcher only routes and closes, so it must already be finishing after setup.
        assertEquals(true, launcher.isFinishing)
        return shadowOf(launcher).nextStartedActivity
    }

    @Test
    fun freshInstallOpensLogin() {
        val next = launch()
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertFalse(Robolectric.buildActivity(LoginActivity::class.java, next).setup().get().isFinishing)
    }

    @Test
    fun storedUserOpensHome() {
        val userId = server.createUser("ann@example.com", "s3cret!", "Ann")
        // Stores login details holding the server's user id, as a completed sign-in would, before
        // the launcher reads them.
        SessionUtility.getInstance(androidx.test.core.app.ApplicationProvider.getApplicationContext())
            .saveLoginDetails("sampleschool-ann@example.com", "s3cret!", "", "", userId, "")
        val next = launch()
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertFalse(Robolectric.buildActivity(HomeActivity::class.java, next).setup().get().isFinishing)
    }
}
