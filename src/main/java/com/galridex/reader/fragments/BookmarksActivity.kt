/*
 * Sets a single padded text view as the whole content, carrying the localized bookmarks title;
 * nothing else is loaded or shown.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import resources.StringRes

/**
 * The learner's bookmarks; opened from the library with no extras, shows its title.
 */
class BookmarksActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16 dp to pixels, e.g. 48 px at a density of 3.0.
        val padding = (resources.displayMetrics.density * 16).toInt()
        setContentView(TextView(this).apply {
            text = ApplicationLevel.getInstance().getLocalizedString(StringRes.bookmarks, "bookmarks")
            setPadding(padding, padding, padding, padding)
        })
    }
}
