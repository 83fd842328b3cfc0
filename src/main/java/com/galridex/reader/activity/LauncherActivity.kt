/*
 * Routes the first launch: asks SessionUtility whether someone is logged in, starts the home or
 * login screen, then finishes itself so back does not return here.
 */
package com.galridex.reader.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.SessionUtility

/**
 * The app's start: opens HomeActivity when a user is stored, else LoginActivity.
 */
class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (SessionUtility.getInstance(this).isLoggedIn) HomeActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
