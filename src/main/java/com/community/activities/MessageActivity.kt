package com.community.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import resources.StringRes

/**
 * The community messages screen; opened with no extras, shows its title.
 */
class MessageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (resources.displayMetrics.density * 16).toInt()
        setContentView(TextView(this).apply {
            text = ApplicationLevel.getInstance().getLocalizedString(StringRes.messages, "messages")
            setPadding(padding, padding, padding, padding)
        })
    }
}
