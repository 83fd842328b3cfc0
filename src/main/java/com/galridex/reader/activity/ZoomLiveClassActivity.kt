/*
 * Builds a padded vertical layout in code that shows the meeting id above a join button. The
 * button passes the URL to whichever app handles an ACTION_VIEW intent for it, and it is enabled
 * only when a URL was given.
 */
package com.galridex.reader.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import com.google.android.material.button.MaterialButton
import resources.StringRes

/**
 * A live class held on Zoom (extras URL, ZOOM_MEETING_ID, ZOOM_PASSWORD, ...). The Zoom SDK is not
 * part of the app, so it shows the meeting and opens its join link in the browser.
 */
class ZoomLiveClassActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = ApplicationLevel.getInstance()
        val url = intent.getStringExtra("URL")
        // 16 dp in pixels: at density 2.0 this is 32 px on every side.
        val padding = (resources.displayMetrics.density * 16).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        // A missing meeting id shows as empty text.
        layout.addView(TextView(this).apply { text = intent.getStringExtra("ZOOM_MEETING_ID").orEmpty() })
        layout.addView(MaterialButton(this).apply {
            text = app.getLocalizedString(StringRes.join_now, "join_now")
            // With no URL the button is disabled, so its click listener never runs.
            isEnabled = !url.isNullOrEmpty()
            setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        })
        setContentView(layout)
    }
}
