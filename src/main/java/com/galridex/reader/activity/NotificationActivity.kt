package com.galridex.reader.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.reader.utility.SessionUtility
import resources.StringRes

/**
 * The user's notifications. Opening it counts them as read, which clears the store's badge; the
 * app keeps no notification list, so the screen says there is nothing new.
 */
class NotificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SessionUtility.getInstance(this).resetNotificationCount()
        setContentView(TextView(this).apply {
            setPadding(32, 32, 32, 32)
            text = getString(StringRes.no_notifications)
        })
    }
}
