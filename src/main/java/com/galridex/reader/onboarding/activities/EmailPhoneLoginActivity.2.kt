package com.galridex.reader.onboarding.activities

import android.graphics.Typeface
import android.os.CountDownTimer
import android.util.Log
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.CommonUtils
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.ValidationUtils
import databinding.EmailPhoneLoginBinding
import h.a_2
import data.remote.EmailPhoneLoginViewModel
import data.remote.LoginAction
import data.remote.LoginState
import od.b_2
import org.json.JSONObject
import resources.ColorRes
import resources.StringRes

class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {

    private lateinit var binding: EmailPhoneLoginBinding
    private var resendTimer: CountDownTimer? = null
    private var lastPhone: String? = null
    private var isFirstRun = false
    private var emailLogin: Boolean = false
    private var isManualFlow: Boolean = false
    private var isRegistered: Boolean = false
    private var isResendRunning = false
    private var emailLocked = false
    private var emailId: String? = null
    private var phoneNumber: String? = null
    private var billingRedirectFlag: String? = null
    private var isAccountFlow: Boolean = false
    private lateinit var userJson: JSONObject
    private var isPasswordMode: Boolean = false
    private var firstLoad: Boolean = false
    private val logTag = this::class.java.simpleName

    private fun onSmsConsentResult(activity: EmailPhoneLoginActivity, result: a_2) {
        // The SMS is delivered only when the user accepted the consent prompt; any other result is
        // ignored.
        if (result.b() == RESULT_OK) {
            val smsMessage = result.a()?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            smsMessage?.let { activity.onSmsReceived(it) }
        }
    }

    private fun requestSmsConsent() {
        val client = SmsRetriever.getClient(this)
        client.startSmsUserConsent(null)
            .addOnSuccessListener(SmsSuccessListener())
            .addOnFailureListener(SmsFailureListener())
    }

    private fun clickSubmitButton(activity: EmailPhoneLoginActivity, otp: String) {
        activity.binding.submitButton.performClick()
    }

    private fun showEmailEntryState() {
        binding.phoneContainer.visibility = View.GONE
        binding.otpContainer.visibility = View.GONE
        binding.titleText.text = applicationLevel.getLocalizedString(
            StringRes.enter_email, "enter_email"
        )
        binding.actionLinkText.text = applicationLevel.getLocalizedString(
            StringRes.forgotpassword, "forgotpassword"
        )
        binding.emailInputLayout.visibility = View.VISIBLE
        binding.passwordContainer.visibility = View.VISIBLE
        binding.otpContainer.visibility = View.GONE
        binding.nameContainer.visibility = View.GONE

        emailId?.let {
            if (it.isNotEmpty()) {
                binding.emailInput.setText(it)
            }
        }
        // The field is disabled only when there is a stored email to show, so an empty locked
        // field stays editable.
        if (emailLocked && !emailId.isNullOrEmpty()) {
            binding.emailInput.isEnabled = false
            binding.emailInput.isClickable = false
        }
        // In the account flow with email login, only the password is asked for, so the email field
        // is hidden and the title replaced.
        if (isAccountFlow && emailLogin) {
            binding.titleText.text = applicationLevel.getLocalizedString(
                StringRes.enter_password, "enter_email"
            )
            binding.emailInputLayout.visibility = View.GONE
        }
    }

    private var hasPhonePrefill = false

    private fun showComposeList(
        listItems: List<Any>,
    ) {
        // The keyboard is hidden before the form is swapped for the compose list so it does not
        // cover the list.
        CommonUtils.hideKeyboard(this)

        binding.formContainer.visibility = View.GONE
        binding.composeView.visibility = View.VISIBLE
        setupComposeList(listItems)
    }

    private fun setupComposeList(
        listItems: List<Any>,
    ) {
        val onSubmit: (String) -> Unit = { onEmailSubmittedCallback(this, it) }
        binding.composeView.apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.c_2.b
            )
            setContent {
                // Reads the email from view state on each recomposition, so a state change updates
                // the preselected item.
                val email = viewModel.viewState.collectAsState().value.email
                CourseListDialogContent(items = listItems, preselectedEmail = email, onEmailSubmitted = onSubmit)
            }
        }
    }

    private fun onEmailSubmitted(newEmail: String) {
        // Throws if no phone number has been set before the list is submitted.
        val phone = phoneNumber!!
        applyNewEmail(phone, newEmail)
        Log.d("EMAIL SCREEN SUBMIT CLICKED", newEmail)
    }

    private fun submitPhoneNumber(phoneNumber: String? = null) {
        // An explicit number wins; otherwise the picker code and typed digits are joined, e.g.
        // "+91" and "9876543210" give "+919876543210".
        val fullPhone = if (!phoneNumber.isNullOrEmpty()) {
            phoneNumber
        } else {
            binding.countryCodePicker.selectedCountryCodeWithPlus + binding.phoneInput.text.toString().trim()
        }

        if (fullPhone.isNullOrEmpty()) {
            CommonUtils.showLongToast(
                applicationLevel.getLocalizedString(StringRes.please_enter_your_mobile_number, "please_enter_your_mobile_number")
            )
            return
        }
        // The length includes the country code, so "+1" plus two digits (four characters) is still
        // rejected.
        if (fullPhone.length < 5) {
            CommonUtils.showLongToast(
                applicationLevel.getLocalizedString(StringRes.please_enter_a_valid_mobile_number, "please_enter_a_valid_mobile_number")
            )
            return
        }

        // Prefilled phone flow
        if (hasPhonePrefill && isPasswordMode) {
            // The phone is stored on userJson before either branch so the OTP or signup request
            // sees the number just entered.
            userJson.put("phone", fullPhone)

            // Numbers with the +91 code go straight to an OTP request; every other country takes
            // the IP lookup and signup path instead.
            if (fullPhone.startsWith("+91")) {
                resendOtpRequest(fullPhone)
            } else {
                fetchIpAndSubmit("signup")
            }
        } else {
            sendEmailRequest(fullPhone, isManualFlow)
        }
    }

    private fun startResendCountdown() {
        // The link stays inactive until onFinish marks it bold and primary-coloured;
        // isResendRunning is false throughout here.
        isResendRunning = false
        binding.actionLinkText.visibility = View.VISIBLE
        binding.actionLinkText.typeface = Typeface.DEFAULT
        binding.actionLinkText.setTextColor(getColor(ColorRes.white))
        // Runs 30 seconds with one tick per second; onTick gets whole seconds left, e.g. 29999 ms
        // shows as 29.
        resendTimer = object : CountDownTimer(30000, 1000) {
            override fun onFinish() {
                // Clears the reference so a later start creates a new timer rather than reusing
                // the finished one.
                stopResendCountdown()
                binding.actionLinkText.text = applicationLevel.getLocalizedString(StringRes.resend_code, "resend_code")
                binding.actionLinkText.typeface = Typeface.DEFAULT_BOLD
                binding.actionLinkText.setTextColor(getColor(ColorRes.colorPrimary))
            }

            override fun onTick(millisUntilFinished: Long) {
                val secondsLeft = (millisUntilFinished / 1000).toInt()
                binding.actionLinkText.text = applicationLevel.getLocalizedFormattedString(
                    StringRes.resend_code_in_sec,
                    "resend_code_in_sec",
                    CommonUtils.formatSecondsToClock(secondsLeft)
                )
            }
        }
        // The timer is assigned just above, so the non-null assertion holds here.
        resendTimer!!.start()
    }

    private fun stopResendCountdown() {
        // Safe to call when no countdown is running; cancel is skipped on null.
        resendTimer?.cancel()
        resendTimer = null
    }

    private fun validateEmailInput(): Boolean {
        val email = binding.emailInput.text.toString().trim()

        if (!ValidationUtils.isValidEmail(email)) {
            binding.emailInputLayout.error = applicationLevel.getLocalizedString(
                StringRes.valid_email_id_alert,
                "valid_email_id_alert"
            )
            return false
        }

        binding.emailInputLayout!!.error = null
        binding.emailInputLayout!!.isErrorEnabled = false
        return true
    }

    private fun submitEmail() {
        if (!validateEmailInput()) return
        if (!validatePassword()) return
        val raw = binding.emailInput.text.toString().trim()
        val replace = raw.replace(sessionUtility.getOrgId() + "-", "")
        val pwd = binding.passwordInput.text.toString().trim()
        userJson.put("password", pwd)

        // Checked again after stripping, because the field can pass the first check with the
        // prefix and fail once it is removed.
        if (!ValidationUtils.isValidEmail(replace)) {
            binding.emailInputLayout!!.error = applicationLevel.getLocalizedString(
                StringRes.valid_email_id_alert,
                "valid_email_id_alert"
            )
            shakeView(binding.emailInput)
            return
        }

        if (AppUtils.isNetworkAvailable(applicationContext)) {
            CommonUtils.hideKeyboard(this)
            // Prefixed with the org id when no phone is known or the input is an email
            val email = if (lastPhone?.isEmpty() == true || replace.indexOf('@') > 0) {
                sessionUtility.getOrgId() + "-" + replace
            } else {
                replace
            }
            viewModel.processAction(LoginAction.EmailPassword(email, pwd))
        } else {
            CommonUtils.showLongToast(applicationLevel.getLocalizedString(StringRes.no_internet_connection2, "no_internet_connection2"))
        }
    }

    private fun showResetPasswordDialog() {
        b_2(this)
            .setTitle(
                applicationLevel.getLocalizedString(StringRes.reset_password, "reset_password")
            )
            .f(
                applicationLevel.getLocalizedString(StringRes.resetpasswordconfmsg, "resetpasswordconfmsg")
            )
            .b(true)
            .i(applicationLevel.getLocalizedString(StringRes.ok, "ok")) { _, _ ->
                if (AppUtils.isNetworkAvailable(this)) {
                    // Reset uses the org-prefixed email, the same form sent for email login.
                    viewModel.processAction(LoginAction.ResetPassword(sessionUtility.getOrgId() + "-" + binding.emailInput.text.toString().trim()))
                } else {
                    CommonUtils.showLongToast(
                        applicationLevel.getLocalizedString(StringRes.no_internet_connection2, "no_internet_connection2")
                    )
                }
            }
            .l()
    }

    private fun sendSignupRequest(
        phoneNumber: String,
        firstName: String,
        signupParams: JSONObject?,
        lastName: String,
        signature: String
    ) {
        viewModel.processAction(LoginAction.Signup(
            lastName, phoneNumber, signature, firstName, signupParams.toString()
        ))
    }

    private fun submitSignup(fname: String) {
        // The name is only validated on the first run; later runs skip that check.
        if (isFirstRun && !validateName()) {
            return
        }

        if (!validateEmailInput()) {
            return
        }
        val json = JSONObject()
            json.put("email",
                "${sessionUtility.getOrgId()}-${binding.emailInput.text.toString().trim()}")
            json.put("fname", binding.nameInput.text.toString().trim())

        val signUpJson = JSONObject()
        // Defaults to "other" when the launching intent carries no source.
        signUpJson.put("source", intent?.getStringExtra("source") ?: "other")
        signUpJson.put("sourceId", intent?.getStringExtra("sourceId"))
        json.put("signupParams", signUpJson)

        CourseApi.execute(SignupCallback(json, this, fname))
    }

    private fun needsPermissionPrompt():Boolean {
        // Prompts only for registered users who have not yet granted the permission the session
        // requires.
        return isRegistered && !AppUtils.isPermissionGranted(
            this, sessionUtility.getRequiredPermission()
        )
    }
}
