package com.galridex.reader.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import resources.StringRes

/**
 * The community screen of a member without org community; opened with no extras, shows its title.
 */
class CommunityActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (resources.displayMetrics.density * 16).toInt()
        setContentView(TextView(this).apply {
            text = ApplicationLevel.getInstance().getLocalizedString(StringRes.community, "community")
            setPadding(padding, padding, padding, padding)
        })
    }
}
