/*
 * A single-view screen showing the localized audio rooms title with padding. AppForegroundState
 * counts an audio room as in progress from this activity's creation until its destruction.
 */
package com.community.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import resources.StringRes

/**
 * The community audio rooms; opened from the home screen with no extras, shows its title.
 */
class AudioRoomsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16 dp to whole pixels, the same padding on all four sides.
        val padding = (resources.displayMetrics.density * 16).toInt()
        setContentView(TextView(this).apply {
            text = ApplicationLevel.getInstance().getLocalizedString(StringRes.audio_rooms, "audio_rooms")
            setPadding(padding, padding, padding, padding)
        })
    }
}
