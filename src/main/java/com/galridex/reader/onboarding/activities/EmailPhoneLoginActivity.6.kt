package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.viewModels
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.mvi.VerifyEmailPhone
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.CommonUtils
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.SmsBroadcastReceiver
import data.remote.EmailPhoneLoginViewModel
import data.remote.LoginAction
import data.remote.LoginState
import databinding.EmailPhoneLoginBinding
import h.c_2
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import resources.StringRes

class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {
    private lateinit var binding: EmailPhoneLoginBinding
    private lateinit var userJson: JSONObject
    private var emailId: String? = null
    private var phoneNumber: String? = null
    private var lastPhone: String? = null
    private var isManualFlow: Boolean = false
    private var isLoginFlow: Boolean = false
    private var isSocialLogin: Boolean = false
    private var isAutoFillEnabled: Boolean = false
    private var isOtpEnabled: Boolean = false
    private var firstLoad: Boolean = false
    private val viewModel: EmailPhoneLoginViewModel by viewModels()

    override fun getViewModel(): EmailPhoneLoginViewModel = viewModel

    private lateinit var smsReceiver: SmsBroadcastReceiver
    private var isSessionActive = false

    private var hasPhonePrefill = false
    private var isLinkFlow = false
    private var isEmailVerified = false
    private var isAccountFlow = false
    private var isSubmitting = false
    private var otpLength = 0
    private var emailLocked = false
    private var courseWebUrl: String? = null
    private  var isPasswordMode: Boolean = false

    private fun registerSmsListener() {
        smsReceiver.listener = object : SmsBroadcastReceiver.SmsListener {
            override fun onSmsReceived(intent: Intent) {
                // The received broadcast is passed to the consent launcher to handle.
                smsConsentLauncher().b(intent)
            }
            override fun onTimeout() {}
        }
        AppUtils.registerReceiverCompat(
            this, smsReceiver, IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"), true
        )
    }

    // Navigation
    override fun onBackPressed() {
        // Account flow closes at once, with no analytics event and no keyboard handling.
        if (isAccountFlow) {
            finish()
            return
        }
        if (!isSessionActive) {
            // Only the first matching flag logs an event. When login and OTP are both set, only
            // the login back event is sent.
            when {
                isLoginFlow -> AnalyticsHelper.logEvent(AnalyticsHelper.AnalyticsEvent.loginBackEvent())
                isOtpEnabled -> AnalyticsHelper.logEvent(AnalyticsHelper.AnalyticsEvent.otpBackEvent())
                isManualFlow -> AnalyticsHelper.logEvent(AnalyticsHelper.AnalyticsEvent.verifyPhoneBackEvent())
            }
        }
        CommonUtils.hideKeyboard(this)
        // While firstLoad is true, back is swallowed here after the keyboard is hidden, so the
        // screen cannot be left this way.
        if (!firstLoad) super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EmailPhoneLoginBinding.inflate(layoutInflater)

        hasPhonePrefill = getSessionUtility().getConfigValue("primaryFieldPhone").equals("true", true)
        // isSubmitting is still false when onCreate runs, so this reduces to the session setting
        // alone.
        isAccountFlow = getSessionUtility().isAccountFlowEnabled() && !isSubmitting
        // Account flow fixes the OTP length at 4. Otherwise it stays 0.
        if (isAccountFlow) otpLength = 4

        setContentView(binding.root)
        setupFromIntent()
        setLabels()
        setupListeners()
        requestSmsConsent()

    }

    override fun onDestroy() {
        super.onDestroy()
        cancelResendCountdown()
    }

    //Start SMS Receiver
    override fun onStart() {
        super.onStart()
        registerSmsListener()
    }

    //Stop SMS Receiver
    override fun onStop() {
        super.onStop()
        // This pairs with the registration made in every onStart, so the receiver is registered at
        // most once while the screen is visible.
        unregisterReceiver(smsReceiver)
    }

    // Request OTP for email
    fun requestEmailCode(email: String, otpLength: Int? = null) {
        viewModel.dispatch(LoginAction.SendEmailCode(email, otpLength))
    }

    private lateinit var activityLauncher: c_2<Intent>

    fun smsConsentLauncher(): c_2<Intent> = activityLauncher

    // Extracts a 4-digit OTP from the SMS text
    private fun fillOtpFromMessage(message: String) {
        // The empty alternative in "(|^)" means the match is not tied to the start, so the first
        // run of four digits anywhere is taken. A longer run is cut to its first four digits, e.g.
        // "Code 123456" fills "1234".
        val matcher = Pattern.compile("(|^)\\d{4}").matcher(message)
        if (matcher.find()) binding.otpEditText.setText(matcher.group(0))
    }

    private fun formatPhoneNumber(phone: String): String =
        AppUtils.getFormattedPhoneNumber(phone, AppUtils.getPhoneRegion(this, phone))

    private fun handleVerifyResponse(phone: VerifyEmailPhone) {
        if (isPasswordMode) {
            // In password mode a complete profile goes straight home. Otherwise the phone is added
            // to the user object and the custom fields form is opened with this screen's extras.
            val hasName = AppUtils.isProfileComplete(this, getSessionUtility().getCountryCode())
            if (hasName) navigateToHome() else {
                userJson.put("phone", phoneNumber)
                startActivity(
                    Intent(this, CustomFieldsActivity::class.java)
                        .putExtras(intent.extras ?: Bundle())
                        .putExtras(intent)
                        .putExtra("USER_OBJ", userJson.toString())
                )
            }
        } else {
            AnalyticsHelper.logEvent(AnalyticsHelper.AnalyticsEvent.phoneVerifiedEvent())

            // Social login submits the profile with the phone instead of requesting an OTP.
            if (isSocialLogin) {
                userJson.put("phone", phoneNumber)
                viewModel.dispatch(LoginAction.SubmitProfile(getApplicationLevel().getOrgId(), userJson.toString()))
                return
            }
            val multipleUsers = phone.multipleUsers
            // A list is shown only when more than one account matches and the email is not locked.
            // A single match goes on to the uniqueness checks below.
            if (multipleUsers != null && multipleUsers.size > 1 && !emailLocked) {
                showComposeList(multipleUsers)
                return
            }

            // Only an explicit true counts as unique. When unique is null, neither branch runs and
            // nothing is dispatched.
            if (phone.unique != null && phone.unique == true) {
                if (!isAutoFillEnabled) {
                    // With no stored number, the picker prefix is joined to the typed digits, e.g.
                    // "+1" and "5551234567" give "+15551234567".
                    val otpPhone = phoneNumber
                        ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.phoneEditText.text)

                    viewModel.dispatch(LoginAction.RequestOtp("otp", otpPhone.trim()))
                } else {
                    // The sync runs on IO without being awaited, so Reset is dispatched before it
                    // finishes.
                    CoroutineScope(Dispatchers.IO).launch {
                        AppUtils.syncSessionData(getSessionUtility().getSessionData())
                    }
                    viewModel.dispatch(LoginAction.Reset)
                }
            } else if (phone.unique != null && emailLocked && !emailId.isNullOrEmpty()) {

                val otpPhone = phoneNumber
                    ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.phoneEditText.text.toString())

                viewModel.dispatch(
                    LoginAction.RequestOtp(
                        methodName = "otp",
                        phoneNumber = otpPhone.trim(),
                        email = emailId
                    )
                )
            }
        }
    }

    // Shows an expired session on the login screen, any other error in place
    private fun handleErrorMessage(message: String) {
        // Only this exact text sends the user back to login. Any other message, including a
        // reworded one, is shown in place.
        if (message == "Session expired, please login again") navigateToLogin(message)
        else CommonUtils.showError(this, message)
    }

    // Checks that the entered OTP is long enough for the given method
    private fun validateOtp(method: String): Boolean {
        if (binding.otpEditText.text.toString().isEmpty()) {
            CommonUtils.showLongToast(getApplicationLevel().getLocalizedString(StringRes.please_enter_otp, "please_enter_otp"))

            return false
        }
        if (method == "phone") {
            // Phone codes need at least 4 characters and email codes at least 5. Any other method
            // only has to be non-empty.
            if (binding.otpEditText.text.toString().length < 4){
                CommonUtils.showLongToast(getApplicationLevel().getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                return false
            }

        }
        if (method == "email") {
            if (binding.otpEditText.text.toString().length < 5){
                CommonUtils.showLongToast(getApplicationLevel().getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                return false
            }
        }
        return true
    }

    private fun disableCountryPicker() {
        binding.countryCodePicker.isClickable = false
    }

    // Submits the email OTP for verification
    private fun sendEmailOtp(code:String, email:String){
        // The email is recorded on the user object before verification, so it stays there even if
        // the code is rejected.
        userJson.put("email", email)
        viewModel.dispatch(LoginAction.VerifyOtp("otp", code, email))
    }

    // Show Keyboard
    private fun showKeyboardFor(view: View) {
        // The keyboard is only forced open when the view actually takes focus.
        if (view.requestFocus()) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    // Navigation
    private fun navigateToHome() {
        val homeIntent = Intent(this, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("GO_TO_TAB", "LIBRARY")
        // CLEAR_TASK with NEW_TASK drops the whole task anyway, so the order of finish and start
        // does not matter.
        finish()
        startActivity(homeIntent)
    }

    // Login
    private fun navigateToLogin(message: String) {
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra("message", message)
        )
        // Every activity of this task below this one is closed, so back cannot return into
        // onboarding.
        finishAffinity()
    }

    // Details form
    private fun showDetailsForm() {
        binding.phoneContainer.visibility = View.GONE
        binding.nameContainer.visibility = View.GONE
        binding.emailContainer.visibility = View.GONE
        binding.detailsContainer.visibility = View.VISIBLE
        binding.otpEditText.visibility = View.GONE
        // Users whose country code is IN never see the country picker on the details form.
        if (getSessionUtility().getCountryCode() == "IN") {
            binding.countryPickerContainer.visibility = View.GONE
        } else {
            binding.countryPickerContainer.visibility = View.VISIBLE
        }
        binding.titleText.text = getApplicationLevel().getLocalizedString(StringRes.enter_details, "enter_details")
    }

    // Show Otp Screen
    private fun showOtpScreen(phone: String) {
        startResendCountdown()
        // The newline puts the number on its own line under the message.
        binding.titleText.text = getApplicationLevel().getFormattedString(StringRes.otp_sent_to, "otp_sent_to", "\n"+ phone.trim())
        AnalyticsHelper.logEvent(AnalyticsHelper.AnalyticsEvent.otpSentEvent())
        binding.phoneContainer.visibility = View.GONE
        binding.otpEditText.visibility = View.VISIBLE
    }

    // Show OTP for Phone
    private fun showOtpForPhone() {
        binding.phoneContainer.visibility = View.GONE
        binding.nameContainer.visibility = View.GONE
        binding.detailsContainer.visibility = View.GONE
        binding.resendContainer.visibility = View.GONE
        binding.countryPickerContainer.visibility = View.GONE
        // With no phone on record the OTP title shows an empty number.
        showOtpScreen(phoneNumber ?: userJson.optString("phone", "").toString())
    }

    // Phone Screen
    private fun setupPhoneScreen() {
        if (isManualFlow) {
            binding.titleText.text = getApplicationLevel().getLocalizedString(StringRes.verify_phone_label, "verify_phone_label")
        } else {
            binding.titleText.text = getApplicationLevel().getLocalizedString(StringRes.enter_phone_number, "enter_phone_number")
        }

        binding.otpEditText.visibility = View.GONE
        binding.nameContainer.visibility = View.GONE
        binding.resendContainer.visibility = View.GONE
        binding.detailsContainer.visibility = View.GONE
        binding.countryPickerContainer.visibility = View.GONE
        binding.phoneContainer.visibility = View.VISIBLE

        if (isLinkFlow && emailLocked && isAccountFlow) {
            binding.emailContainer.visibility = View.GONE
            binding.detailsContainer.visibility = View.GONE
        }
        val rawPhone = intent.getStringExtra("PHONE_NUMBER") ?: phoneNumber
        // "+91" is removed wherever it appears, e.g. "+919876543210" becomes "9876543210". Other
        // country codes are kept.
        val cleanPhone = rawPhone?.replace("+91", "")
        // The field is left empty once the email is verified, even when a number is known.
        if (!cleanPhone.isNullOrEmpty() && !isEmailVerified) {
            binding.phoneEditText.setText(cleanPhone)
        }

        // A "CCP" extra overrides the picker's default country.
        intent.getStringExtra("CCP")?.let {
            binding.countryCodePicker.setDefaultCountryUsingNameCodeAndApply(it)
        }
    }

}
