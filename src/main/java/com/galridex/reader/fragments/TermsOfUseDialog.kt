/*
 * The dialog is rebuilt from localized strings each time onCreateDialog runs. Both buttons close
 * it, because the builder's buttons dismiss by default.
 */
package com.galridex.reader.fragments

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import resources.StringRes

/**
 * Tells a logged-in user that the terms of use changed; "view" opens them on the organisation's
 * site, "ok" closes the dialog.
 */
class TermsOfUseDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val app = ApplicationLevel.getInstance()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(app.getLocalizedString(StringRes.terms_of_use, "terms_of_use"))
            .setMessage(app.getLocalizedString(StringRes.terms_of_use_updated, "terms_of_use_updated"))
            .setNegativeButton(app.getLocalizedString(StringRes.view, "view")) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://${app.getDomain()}/termsofuse?mobile")))
            }
            .setPositiveButton(app.getLocalizedString(StringRes.ok, "ok"), null)
            .create()
    }
}
