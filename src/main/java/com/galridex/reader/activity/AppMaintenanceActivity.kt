/*
 * Shows one centered text view saying the service is under maintenance, with no other views and no
 * intent extras read.
 */
package com.galridex.reader.activity

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import resources.StringRes

/** Shown when the API answers 503: the service is under maintenance. */
class AppMaintenanceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is built in code rather than inflated from a layout.
        setContentView(TextView(this).apply {
            setText(StringRes.app_under_maintenance)
            gravity = Gravity.CENTER
        })
    }
}
