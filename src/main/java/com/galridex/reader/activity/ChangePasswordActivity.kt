package com.galridex.reader.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import resources.StringRes

/** The change-password screen that the settings open; it names itself. */
class ChangePasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = TextView(this)
        title.text = ApplicationLevel.getInstance().getLocalizedString(StringRes.changepassword, "changepassword")
        setContentView(title)
    }
}
