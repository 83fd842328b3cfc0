/*
 * Test application that clears the session singleton by reflection and grants INTERNET before the
 * app's normal startup runs.
 */
package com.galridex.applicationlevel

import android.Manifest
import com.galridex.reader.utility.SessionUtility
import org.robolectric.Shadows.shadowOf

/**
 * The app as a device starts it: a new process (no session singleton left from the previous test)
 * with the normal permission of its manifest (INTERNET) granted at install.
 */
class TestApplicationLevel : ApplicationLevel() {
    override fun onCreate() {
        // Done before super.onCreate, so startup builds a new session instead of reusing the
        // previous test's one.
        SessionUtility::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET)
        super.onCreate()
    }
}
