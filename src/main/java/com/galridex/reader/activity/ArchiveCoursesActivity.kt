/*
 * Shows only the localized "archived courses" label in one padded text view, with no list and no
 * extras read.
 */
package com.galridex.reader.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import resources.StringRes

/**
 * The learner's archived courses; opened from the library with no extras, shows its title.
 */
class ArchiveCoursesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16dp to pixels. At density 2.0 that is 32 px, applied on all four sides.
        val padding = (resources.displayMetrics.density * 16).toInt()
        setContentView(TextView(this).apply {
            text = ApplicationLevel.getInstance().getLocalizedString(StringRes.archived_courses, "archived_courses")
            setPadding(padding, padding, padding, padding)
        })
    }
}
