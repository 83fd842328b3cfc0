/*
 * Bottom sheet that asks for a login. Continue dismisses the sheet and opens LoginActivity,
 * passing the sheet's source, sourceId, COURSE_WEB_URL and GO_TO_TAB arguments as extras. The
 * later button only dismisses it. Labels come from ApplicationLevel, and the body text comes from
 * the MESSAGE argument.
 */
package app.membership

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.onboarding.activities.LoginActivity
import databinding.DialogLoginRequiredBinding
import resources.LayoutRes
import resources.StringRes

class LoginRequiredDialog : BottomSheetDialogFragment() {
    lateinit var binding: DialogLoginRequiredBinding
    private val applicationLevel: ApplicationLevel = ApplicationLevel.getInstance()

    private fun openLoginActivity(view: View) {
        dismiss()
        val intent = Intent(activity, LoginActivity::class.java)
        // IS_CART_READY is sent as the string "false", not as a boolean, so the receiver has to
        // read it with getStringExtra.
        intent.putExtra("IS_CART_READY", "false")
        // arguments?.getString gives null when the sheet has no arguments or the key is missing.
        // That null is then stored as the extra's value.
        intent.putExtra("source", arguments?.getString("source"))
        intent.putExtra("sourceId", arguments?.getString("sourceId"))
        intent.putExtra("COURSE_WEB_URL", arguments?.getString("COURSE_WEB_URL"))
        intent.putExtra("GO_TO_TAB", arguments?.getString("GO_TO_TAB"))
        requireActivity().startActivity(intent)
    }

    private fun dismissDialog(view: View) {
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, LayoutRes.dialog_login_required, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.titleText.text = applicationLevel.getLocalizedString(StringRes.login_for_full_access, "login_for_full_access")
        binding.continueButton.text = applicationLevel.getLocalizedString(StringRes.continue_btn, "continue_btn")
        binding.laterButton.text = applicationLevel.getLocalizedString(StringRes.i_ll_login_later, "i_ll_login_later")

        binding.continueButton.setOnClickListener { view -> openLoginActivity(view) }

        binding.laterButton.setOnClickListener { view -> dismissDialog(view) }

        // Without a MESSAGE argument this sets null, which a TextView shows as empty text.
        binding.messageText.text = arguments?.getString("MESSAGE")
    }
}
