/*
 * Builds a Material confirmation whose title, message and Delete and Cancel labels are localized
 * through ApplicationLevel. Delete calls deleteAccount on the hosting activity. Cancel has no
 * listener, so it only dismisses the dialog. Unlike DeleteAccountDialog, this one stays
 * cancelable.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.home.activities.SettingsActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import resources.StringRes

/**
 * Asks the user to confirm deleting the account; on confirm the settings screen sends the
 * deletion request.
 */
class DeleteTagDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val app = ApplicationLevel.getInstance()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(app.getLocalizedString(StringRes.delete_account_text, "delete_account_text"))
            .setMessage(app.getLocalizedString(StringRes.delete_account_confirmation, "delete_account_confirmation"))
            .setPositiveButton(app.getLocalizedString(StringRes.delete, "delete")) { _, _ ->
                (requireActivity() as SettingsActivity).deleteAccount()
            }
            .setNegativeButton(app.getLocalizedString(StringRes.cancel, "cancel"), null)
            .create()
    }
}
