/*
 * Builds its form in code: two password fields and a button inside a padded vertical layout. The
 * button checks that both fields are filled, disables itself, posts the old and new passwords on
 * the IO dispatcher and re-enables itself once the answer arrives. A 200 stores the new password
 * in SessionUtility and closes the screen. Anything else shows the server's message or a generic
 * error.
 */
package com.galridex.reader.activity

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import api.ApiClient
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.SessionUtility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import resources.StringRes
import java.io.IOException

/**
 * The change-password screen that the settings open: the current password and a new one, sent to
 * POST users/{userId}/changePassword; on success the session keeps the new password for its logins.
 */
class ChangePasswordActivity : AppCompatActivity() {
    lateinit var currentPassword: EditText
    lateinit var newPassword: EditText
    lateinit var submit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = ApplicationLevel.getInstance()
        // The button reuses this localized title as its label.
        title = app.getLocalizedString(StringRes.changepassword, "changepassword")
        currentPassword = passwordField(app.getLocalizedString(StringRes.current_password, "current_password"))
        newPassword = passwordField(app.getLocalizedString(StringRes.new_password, "new_password"))
        submit = Button(this)
        submit.text = title
        submit.setOnClickListener { changePassword() }
        // Converts 16 density-independent pixels to pixels, for example 32 on a screen with
        // density 2.0.
        val padding = (resources.displayMetrics.density * 16).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(currentPassword)
            addView(newPassword)
            addView(submit)
        })
    }

    private fun passwordField(hint: String) = EditText(this).also {
        it.hint = hint
        // The password variation masks input only when combined with the text class.
        it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    private fun changePassword() {
        val app = ApplicationLevel.getInstance()
        val current = currentPassword.text.toString()
        val next = newPassword.text.toString()
        // Only emptiness is checked here; no other password rule is applied.
        if (current.isEmpty() || next.isEmpty()) {
            Toast.makeText(this, app.getLocalizedString(StringRes.please_enter_your_password, "please_enter_your_password"), Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled so that repeated taps cannot send a second request while one is pending.
        submit.isEnabled = false
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                try {
                    ApiClient.postForm("/users/${app.userId}/changePassword", hashMapOf("oldPassword" to current, "newPassword" to next))
                } catch (e: IOException) {
                    null
                }
            }
            // Re-enabled on every outcome so the user can try again.
            submit.isEnabled = true
            if (response?.statusCode == 200) {
                SessionUtility.getInstance(this@ChangePasswordActivity).setPassword(next)
                Toast.makeText(this@ChangePasswordActivity, app.getLocalizedString(StringRes.password_changed, "password_changed"), Toast.LENGTH_SHORT).show()
                finish()
            } else {
                // Reads a message field from the error body. With a null response, or a body that
                // is not JSON with that field, runCatching yields null and the generic text shows.
                // Example: a 400 whose body has a message field shows that message.
                val message = runCatching { JSONObject(response!!.body).getString("message") }.getOrNull()
                Toast.makeText(this@ChangePasswordActivity, message ?: app.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show()
            }
        }
    }
}
