package com.galridex.reader.home.activities

import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.SessionUtility

/**
 * The app's activities: each has the application and the session at hand.
 */
open class BaseActivity : AppCompatActivity() {

    val applicationLevel: ApplicationLevel = ApplicationLevel.getInstance()

    val sessionUtility: SessionUtility = SessionUtility.getInstance(applicationLevel)

    /** Keeps the window out of screenshots and recordings when the org blocks screen capture. */
    fun applyScreenSecurity() {
        if (applicationLevel.isScreenCaptureBlocked) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
