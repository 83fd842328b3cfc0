package com.galridex.reader.onboarding.activities

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.viewModels
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.SmsBroadcastReceiver
import com.galridex.reader.utility.ValidationUtils
import com.galridex.reader.utility.ViewClickUtils
import databinding.EmailPhoneLoginBinding
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import data.remote.EmailPhoneLoginViewModel
import data.remote.LoginAction
import data.remote.LoginState
import org.json.JSONObject
import resources.StringRes

class EmailPhoneLoginActivity :
    BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {
    private var isManualFlow: Boolean = false
    private var courseWebUrl: String? = null
    private var phoneNumber: String? = null
    private var emailLogin: Boolean = false

    private var activityLauncher = registerForActivityResult(i.e_2()) { result: ActivityResult ->
        handleActivityResult(result)
    }
    private var goToTab: String? = null
    private var name: String? = null
    private var emailId: String? = null
    private val logTag = "EmailPhoneNumberActivit"
    private var firstLoad: Boolean = false
    private lateinit var binding: EmailPhoneLoginBinding
    private var isSessionActive = false
    private var emailLocked = false
    private var hasPhonePrefill = false
    private var bookEntityFlag: Boolean = false
    private var billingRedirectFlag: String? = null
    private var isAutoFillEnabled = false
    private var lastError: String? = null
    private var isOtpVerification = false
    private var isCodeSent = false
    private var isRegistered = false
    private var isSubmitting = false
    private var isDestroyed = false

    override val viewModel: EmailPhoneLoginViewModel by viewModels()
    private var isAccountFlow: Boolean = false
    private var isLoginFlow: Boolean = false
    private var isLinkFlow: Boolean = false
    private var lastPhone: String? = null
    private var isPasswordMode: Boolean = false
    private var userJson: JSONObject = JSONObject()
    private var isEmailVerified = false
    private var otpLength = 5
    private var isFirstRun: Boolean = true
    private var isFromLoginPage: Boolean = false
    private var resendTimer: CountDownTimer? = null
    private var isOtpEnabled: Boolean = false
    private var isAccountLocked: Boolean = false
    private var resendRequested: Boolean = false
    private var isFromCustomFields: Boolean = false
    private var loginType: String? = null

    private var inputType: String = ""
    private var countryCode: String = ""
    private var isSocialLogin: Boolean = false
    private var smsReceiver = SmsBroadcastReceiver()
    private val _inputText = MutableStateFlow("")
    private val inputText: StateFlow<String> = _inputText.asStateFlow()
    private var hasDummyEmail = false

    /**
     * Stores where the signup came from, then looks up IP info; the signup is sent whether that
     * lookup fails or succeeds.
     */
    private fun fetchIpAndSubmit(identifier: String) {
        val sourceJson = JSONObject()
        // Missing source extra is recorded as "other"; a missing sourceId is passed as null.
        val from = intent?.getStringExtra("source") ?: "other"
        sourceJson.put("source", from)
        sourceJson.put("sourceId", intent?.getStringExtra("sourceId"))
        userJson.put("signupParams", sourceJson)

        CourseApi.getIpInfo(callback = object : CourseApi.IpInfoCallback {
            // On lookup failure the signup goes through the view model without IP data rather than
            // being dropped.
            override fun onError(apiError: ApiError?) {
                viewModel.dispatch(
                    LoginAction.Signup(
                        // the stored email carries a "<prefix>-" part that is left out here
                        email = userJson.getString("email").toString()
                            .replace("${sessionUtility.getEmailPrefix()}-", ""),
                        phoneNo = identifier,
                        lastName = userJson.getString("fname").toString(),
                        requestJson = userJson.toString()
                    )
                )
            }

            override fun onSuccess(ipInfo: JSONObject) {
                // IP info is kept in the user JSON; a response without "ip" sends an empty string.
                userJson.put("ipInfo", ipInfo)
                val ip = ipInfo.optString("ip", "")
                sendSignupFromActivity(
                    identifier,
                    ip,
                    userJson,
                    userJson.getString("email").toString()
                        .replace("${sessionUtility.getEmailPrefix()}-", ""),
                    userJson.getString("fname").toString()
                )
            }
        })
    }

    /**
     * Always dispatches as a login with the current resend flag; the second parameter is ignored.
     */
    private fun sendOtp(identifier: String, @Suppress("UNUSED_PARAMETER") unused: String? = null) {
        viewModel.dispatch(
            LoginAction.Login(
                identifier = identifier,
                siteId = "YOUR_SITE_ID",
                isLogin = true,
                resendRequested = resendRequested
            )
        )
    }

    /**
     * Outside password mode only the identifier is sent; in password mode the stored email and
     * password go too and must be present, or getString throws.
     */
    private fun resendOtpRequest(phoneNumber: String) {
        if (!isPasswordMode) {
            viewModel.dispatch(
                LoginAction.Login(
                    identifier = phoneNumber,
                    siteId = "YOUR_SITE_ID",
                    isLogin = false,
                    resendRequested = resendRequested
                )
            )
        } else {
            viewModel.dispatch(
                LoginAction.Login(
                    identifier = phoneNumber,
                    siteId = "YOUR_SITE_ID",
                    isLogin = false,
                    resendRequested = resendRequested,
                    username = userJson.getString("email")
                        .replace("${sessionUtility.getEmailPrefix()}-", ""),
                    password = userJson.getString("password")
                )
            )
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun sendEmailRequest(phoneNumber: String, showLoader: Boolean) {
        // optString lets missing email or password go through as empty strings instead of
        // throwing.
        val identifierValue = userJson.optString("email", "")
        val passwordValue = userJson.optString("password", "")
        viewModel.dispatch(
            LoginAction.Login(
                identifier = phoneNumber, siteId = "YOUR_SITE_ID", isLogin = isLoginFlow,
                resendRequested = resendRequested,
                username = identifierValue.replace("${sessionUtility.getEmailPrefix()}-", ""),
                password = passwordValue
            )
        )
    }

    /**
     * Needs "email" in the user JSON; getString throws when it is absent.
     */
    private fun sendForgotPasswordRequest(identifier: String) {
        viewModel.dispatch(
            LoginAction.ForgotPassword(
                identifier = identifier,
                siteId = "YOUR_SITE_ID",
                isLogin = false,
                resendRequested = resendRequested,
                username = userJson.getString("email")
                    .replace("${sessionUtility.getEmailPrefix()}-", "")
            )
        )
    }

    private fun sendPasswordLogin(identifier: String) {
        viewModel.dispatch(
            LoginAction.Login(
                identifier = identifier,
                siteId = "YOUR_SITE_ID",
                isLogin = false,
                resendRequested = resendRequested,
                username = userJson.getString("email")
                    .replace("${sessionUtility.getEmailPrefix()}-", ""),
                password = userJson.getString("password")
            )
        )
    }

    private fun setLabels() {
        binding.tvSkip.text = applicationLevel.getLocalizedString(StringRes.skip_for_now, "skip_for_now")
        binding.btnSubmit.text = applicationLevel.getLocalizedString(StringRes.next, "next")
        binding.tilPassword.hint = applicationLevel.getLocalizedString(StringRes.password, "password")
        binding.tilEmail.hint = applicationLevel.getLocalizedString(StringRes.enter_email, "email")
    }

    private fun setupListeners() {
        binding.edtEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Any edit clears the email error so a stale validation message does not linger while
            // typing.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.tilEmail?.let {
                    it.error = null
                    it.isErrorEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        binding.ivBack.setOnClickListener { onBackPressed() }

        ViewClickUtils.setCustomClickListener(binding.btnSubmit) {
            // Disabled before the branch runs so a second tap during the same handling is ignored
            // until the delayed re-enable below.
            binding.btnSubmit.apply { isEnabled = false; isClickable = false }
            when {
                isAccountFlow && emailLocked -> actionSubmit()
                isAccountFlow && !isOtpEnabled -> actionSubmitV2()
                isAccountFlow && isOtpEnabled -> {
                    if (binding.otpView.visibility == View.VISIBLE) verifyOtp() else submitEmailCheck()
                }

                else -> submitForm()
            }
            // Re-enables the submit button 1500 ms after a click, whatever branch ran, so a double
            // tap inside that window cannot dispatch the same submit twice.
            Handler(Looper.getMainLooper()).postDelayed({
                binding.btnSubmit.apply { isEnabled = true; isClickable = true }
            }, 1500)
        }

        binding.tvSkip.setOnClickListener {
            // Marks the session active before leaving so whatever runs on back can tell a skip
            // from a plain exit.
            isSessionActive = true
            AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.skipEvent())
            onBackPressed()
        }

        binding.tvResendCode.setOnClickListener {
            if (isAccountFlow) {
                if (binding.tvResendCode.text.equals(
                        applicationLevel.getLocalizedString(
                            StringRes.resend_code,
                            "resend_code"
                        )
                    )
                ) {
                    resendRequested = true
                    // Old digits are cleared so the completion listener cannot fire on a stale
                    // code after a resend.
                    binding.otpView.setText("")
                    // Accounts with a locked placeholder email get the code by phone, since the
                    // email cannot receive it.
                    if (emailLocked && hasDummyEmail) {
                        // Falls back to the phone stored in the user JSON; optString yields an
                        // empty string, not an exception, when it is absent.
                        sendOtp(phoneNumber ?: userJson.optString("phone"), null)
                    } else if (isPasswordMode) {
                        // In password mode a phone identifier gets an OTP while an email
                        // identifier triggers forgot-password.
                        if (inputType == "phone")
                            sendOtp(phoneNumber ?: userJson.optString("phone"), null)
                        else
                            sendForgotPasswordRequest(phoneNumber ?: userJson.optString("phone"))
                    } else {
                        sendOtp(
                            phoneNumber ?: userJson.optString("phone"),
                            null
                        )
                    }
                } else if (binding.tvResendCode.text.toString()
                        .equals(applicationLevel.getLocalizedString(StringRes.forgotpassword, "forgotpassword"))
                ) {
                    // The email must pass validation before the reset dialog opens; otherwise the
                    // error is shown and focus returns to the field.
                    if (!ValidationUtils.isValidEmail(
                            binding.edtEmail.text.toString().trim()
                        )
                    ) {
                        binding.tilEmail!!.setError(
                            applicationLevel.getLocalizedString(
                                StringRes.valid_email_id_alert,
                                "valid_email_id_alert"
                            )
                        )
                        focusView(binding.edtEmail)
                    } else {

                        AnalyticsHelper.trackEmailEntered()
                        showResetPasswordDialog()
                    }
                }

                // Account flow handles its taps completely here and never reaches the signup or
                // normal-mode branches.
                return@setOnClickListener
            }

            // The resend label doubles as a mode flag: its text decides whether a tap resends a
            // code or opens forgot-password, so localized strings must stay distinct.
            if (binding.tvResendCode.text.equals(applicationLevel.getLocalizedString(StringRes.resend_code, "resend_code"))) {
                // Signup resends need a known login type; with none set, control falls through to
                // the normal-mode handling below.
                if (!loginType.isNullOrEmpty()) {
                    resendRequested = true
                    binding.otpView.setText("")
                    if (loginType == "phone") {
                        resendOtpRequest(userJson.getString("phone"))
                    } else {
                        // Email signups resend by replaying the whole signup, which re-fetches IP
                        // info and re-sends the stored user JSON.
                        fetchIpAndSubmit("signup")
                    }

                    startResendCountdown()
                    return@setOnClickListener
                }
            }

            // Resend Otp in Normal Mode
            binding.otpView.setText("")
            // With no login, manual or link flow and no phone, a tap is treated as forgot-password
            // for the typed email instead of a resend.
            if (!isLoginFlow && !isManualFlow && !isLinkFlow && phoneNumber.isNullOrEmpty()) {
                if (!ValidationUtils.isValidEmail(
                        binding.edtEmail.text.toString().trim()
                    )
                ) {
                    binding.tilEmail!!.setError(
                        applicationLevel.getLocalizedString(
                            StringRes.valid_email_id_alert,
                            "valid_email_id_alert"
                        )
                    )
                    focusView(binding.edtEmail)
                } else {

                    AnalyticsHelper.trackEmailEntered()
                    showResetPasswordDialog()
                }
                return@setOnClickListener
            }
            if (binding.tvResendCode.text.equals(
                    applicationLevel.getLocalizedString(
                        StringRes.resend_code,
                        "resend_code"
                    )
                )
            ) {

                // Resend Otp for MANUAL_FLOW or Login Flow
                if (isManualFlow) {
                    AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.manualFlowEvent())

                } else if (isLoginFlow) {
                    AnalyticsHelper.track(AnalyticsHelper.AnalyticsEvent.loginFlowEvent())
                } else if (!phoneNumber.isNullOrEmpty()) {
                    startResendCountdown()
                }
                // Resend flag is set before the synthetic click so the submit path sends a resend
                // rather than a first request.
                resendRequested = true
                // Reuses the submit handler, so the 1500 ms debounce and flow branching apply to
                // resends as well.
                binding.btnSubmit.performClick()
            }
        }
        // A full OTP entry submits right away without a button tap.
        binding.otpView.setOtpCompletionListener { otp -> clickSubmitButton(otp)
        }
    }

}
