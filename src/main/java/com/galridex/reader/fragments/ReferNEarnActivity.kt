/*
 * Shows the refer-and-earn title, localised by ApplicationLevel, as a single padded TextView. That
 * TextView is the activity's whole content.
 */
package com.galridex.reader.fragments

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import resources.StringRes

/**
 * The refer-and-earn screen; opened from the home screen with no extras, shows its title.
 */
class ReferNEarnActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 16 dp to pixels; for example, a density of 3.0 gives 48 px.
        val padding = (resources.displayMetrics.density * 16).toInt()
        setContentView(TextView(this).apply {
            text = ApplicationLevel.getInstance().getLocalizedString(StringRes.refer_and_earn, "refer_and_earn")
            setPadding(padding, padding, padding, padding)
        })
    }
}
