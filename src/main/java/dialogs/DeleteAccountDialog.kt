/*
 * Builds a Material alert whose title, message and OK label are localized through
 * ApplicationLevel, each given both its string resource and its key name. Its single button calls
 * SessionUtility's logout for the current context.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.SessionUtility
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import resources.StringRes

/**
 * Tells the user that the account deletion was requested; closing it logs the user out, so the
 * session is cleared and the login screen opens.
 */
class DeleteAccountDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val app = ApplicationLevel.getInstance()
        // Back presses and taps outside can't dismiss it, so OK, and with it the logout, is the
        // only way out the dialog offers.
        isCancelable = false
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(app.getLocalizedString(StringRes.delete_account_text, "delete_account_text"))
            .setMessage(app.getLocalizedString(StringRes.account_deletion_requested, "account_deletion_requested"))
            .setPositiveButton(app.getLocalizedString(StringRes.ok, "ok")) { _, _ ->
                SessionUtility.getInstance(requireContext()).logout("")
            }
            .create()
    }
}
