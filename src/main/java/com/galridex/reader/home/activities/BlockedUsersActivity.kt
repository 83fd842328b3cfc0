package com.galridex.reader.home.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import resources.StringRes

/** The blocked accounts screen that the settings open; it names itself. */
class BlockedUsersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = TextView(this)
        title.text = ApplicationLevel.getInstance().getLocalizedString(StringRes.blocked_accounts, "blocked_accounts")
        setContentView(title)
    }
}
