/*
 * Builds a Material alert with one OK button and a message confirming the report. The message is
 * the user-reported text only when the IS_USER_REPORTED_SUCCESS argument is true. In every other
 * case it is the post-reported text, and IS_POST_REPORTED_SUCCESS itself is not read.
 */
package com.galridex.reader.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import resources.StringRes

/**
 * Confirms that a report was received: a post's (argument IS_POST_REPORTED_SUCCESS) or a user's
 * (IS_USER_REPORTED_SUCCESS).
 */
class ReportSuccessDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val app = ApplicationLevel.getInstance()
        // A missing bundle or a false flag both lead to the post message.
        val message = if (arguments?.getBoolean("IS_USER_REPORTED_SUCCESS") == true)
            app.getLocalizedString(StringRes.user_reported_success, "user_reported_success")
        else
            app.getLocalizedString(StringRes.post_reported_success, "post_reported_success")
        return MaterialAlertDialogBuilder(requireContext())
            .setMessage(message)
            .setPositiveButton(app.getLocalizedString(StringRes.ok, "ok"), null)
            .create()
    }
}
