/*
 * Shows a yes/no dialog whose message is the session's marketing consent text. Either button
 * reports the sign-up to AnalyticsHelper with the provider, the referral code and the answer (true
 * for yes, false for no). The builder's buttons dismiss the dialog after their handler runs.
 */
package app.membership

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.SessionUtility
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import resources.StringRes

/**
 * Asks a user who just signed up through [provider] (google, facebook, kakao) whether they agree
 * to marketing messages; the answer is tracked with the social sign-up and its [referralCode].
 */
class MarketingConsentDialog(
    private val provider: String? = null,
    private val referralCode: String? = null
) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val app = ApplicationLevel.getInstance()
        // Not cancellable, so a back press or an outside tap cannot close it. The only way out is
        // a button, which always tracks an answer.
        isCancelable = false
        // The dialog is built fresh on every onCreateDialog. Only the two button labels are
        // localized through ApplicationLevel.
        return MaterialAlertDialogBuilder(requireContext())
            .setMessage(SessionUtility.getInstance(requireContext()).marketingConsentText)
            .setPositiveButton(app.getLocalizedString(StringRes.yes, "yes")) { _, _ ->
                AnalyticsHelper.trackSignup(provider, referralCode, true)
            }
            .setNegativeButton(app.getLocalizedString(StringRes.no, "no")) { _, _ ->
                AnalyticsHelper.trackSignup(provider, referralCode, false)
            }
            .create()
    }
}
