/*
 * Runs one screen that logs users in or signs them up with a phone number, an email, a password or
 * a one-time code, and picks which form to show from the launching intent's extras.
 * setupFromIntent reads those extras into shared flags and userJson and shows one starting state;
 * taps on the submit button and the action link go through setupListeners to a routing method,
 * which adds to userJson and dispatches a LoginAction to the view model. renderState then reacts
 * to each state slice: loading shows the progress bar, success stores session data and moves to
 * the next form or screen, and errors show a message. onCreate must set hasPhonePrefill,
 * isAccountFlow and otpLength before setupFromIntent reads them. SMS codes arrive through the
 * user-consent flow: consent is requested once in onCreate, the receiver is registered in onStart
 * and unregistered in onStop, and the consent result fills the code field.
 */
package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.viewModels
import app.emailchooser.EmailChooserScreen
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.onboarding.mvi.LoginModel
import com.galridex.reader.onboarding.mvi.VerifyEmailPhone
import com.galridex.reader.onboarding.mvi.models.UserModel
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.CourseApi
import com.galridex.reader.utility.dpToPx
import com.galridex.reader.utility.formatSecondsToClock
import com.galridex.reader.utility.hideKeyboard
import com.galridex.reader.utility.hideKeyboardForView
import com.galridex.reader.utility.showAlertDialog
import com.galridex.reader.utility.showError
import com.galridex.reader.utility.showKeyboard
import com.galridex.reader.utility.showLongToast
import com.galridex.reader.utility.showShortToast
import com.galridex.reader.utility.DownloadPaths
import com.galridex.reader.utility.maskEmail
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.SmsBroadcastReceiver
import com.galridex.reader.utility.ValidationUtils
import com.galridex.reader.utility.setCustomClickListener
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.gson.Gson
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import data.remote.EmailPhoneLoginViewModel
import data.remote.LoginAction
import data.remote.LoginState
import databinding.EmailPhoneLoginBinding
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import data.remote.AuthState
import data.remote.EmailOtpSignInState
import data.remote.EmailVerificationState
import data.remote.EmailVerifyState
import data.remote.OtpInputState
import data.remote.OtpRequestState
import data.remote.OtpSendState
import data.remote.PhoneVerifyState
import data.remote.ResetPasswordState
import data.remote.ResultState
import data.remote.SocialLoginResult
import data.remote.SocialSignInState
import data.remote.VerifyState
import org.json.JSONObject
import resources.ColorRes
import resources.StringRes

// Activity that handles email and phone login and signup.
class EmailPhoneLoginActivity :
    BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {
    /**
     * Set from the IS_VERIFY_PHONE extra and switched on after an email-code sign-up that still
     * needs a phone. It changes the phone screen title, the back-button rules and which submitForm
     * branch builds the request.
     */
    private var isManualFlow: Boolean = false
    /**
     * Read from COURSE_WEB_URL only when setupFromIntent reaches the general setup. When it is
     * non-null after a login, the course intent is opened instead of the home screen.
     */
    private var courseWebUrl: String? = null
    /**
     * Known phone number, first taken from MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW. Later it is
     * overwritten by the picker code plus the typed digits, by normalizePhone, or by a response's
     * loginToken, so later submits read whichever value was written last.
     */
    var phoneNumber: String? = null
    /**
     * From IS_EMAIL_LOGIN. It is also set to true when a login response reports a new user, so the
     * email path is kept while the phone is collected.
     */
    private var emailLogin: Boolean = false

    /**
     * Registered while the activity is constructed, because the result API needs registration
     * before the activity starts. It receives the result of the SMS consent dialog that
     * registerSmsListener launches.
     */
    private var activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        onSmsConsentResult(this, result)
    }
    /**
     * Tab name passed on to HomeActivity after login or sign-up; "ORDER_DETAILS" also copies every
     * launch extra.
     */
    private var goToTab: String? = null
    /**
     * Prefill for the name field when the name row is shown in the link flow.
     */
    private var name: String? = null
    /**
     * Email from the EMAIL_ID extra. It prefills the email field and, in the account flow, is the
     * address sent to CheckEmail and SubmitOtp.
     */
    private var emailId: String? = null
    private val logTag = "EmailPhoneNumberActivit"
    /**
     * onBackPressed calls the default back handling only while this is false.
     */
    private var firstLoad: Boolean = false
    /**
     * Assigned in onCreate before setupFromIntent, so every method that touches views depends on
     * onCreate having run first.
     */
    internal lateinit var binding: EmailPhoneLoginBinding
    /**
     * Set by "skip for now" so the following back press does not log a flow-specific back event.
     */
    private var isSessionActive = false
    /**
     * From IS_POST_PAYMENT. When true and an email is known, the email field cannot be edited, and
     * many account-flow branches (actionSubmit, handleVerifyResponse, verifyState) route on it.
     */
    private var emailLocked = false
    /**
     * True when the session response string "primaryFieldPhone" equals "true" in any letter case.
     * A non-unique phone result also turns it on, which moves submitForm onto its prefilled-phone
     * paths.
     */
    private var hasPhonePrefill = false
    /**
     * When set, a successful login just finishes this screen and returns to the caller.
     */
    private var bookEntityFlag: Boolean = false
    /**
     * String extra IS_CART_READY; only the exact value "true" sends a logged-in user to billing
     * details.
     */
    private var billingRedirectFlag: String? = null
    /**
     * Chooses between signup-style submits and OTP-verification submits. It is set from userJson's
     * phoneOTPLoginUnverified, or forced by the account-flow branches of setupFromIntent.
     */
    private var isAutoFillEnabled = false
    /**
     * Holds the PHONE_NUMBER extra. With isEmailVerified it is copied into userJson when at least
     * 5 characters long, and it takes precedence when the OTP screen title is built after a code
     * is sent.
     */
    private var lastError: String = ""
    /**
     * From UPDATE_PROFILE, and set to true again once a code is sent in the locked link flow.
     * While true, an OTP submit finishes sign-up (SubmitSignup with phone and otp) instead of
     * logging in with the code.
     */
    private var isOtpVerification = false
    /**
     * From EDIT_PHONE. It is the last account-flow fallback that opens the phone screen.
     */
    private var isCodeSent = false
    /**
     * From SIGN_UP_FIELD_REQUIRED, or set when the server reports an existing account.
     * needsPermissionPrompt reads it, so it decides between CustomFieldsActivity and completing
     * sign-up directly.
     */
    private var isRegistered = false
    /**
     * onCreate enables the account flow only while this is false.
     */
    private var isSubmitting = false
    /**
     * From the trigger_registration extra. After an account-flow sign-up it sends the user to the
     * live sessions page instead of home.
     */
    private var isDestroyed = false

    /**
     * View model scoped to this activity; every request goes through its dispatch, and its state
     * comes back through renderState.
     */
    override val viewModel: EmailPhoneLoginViewModel by viewModels()
    /**
     * Computed once in onCreate from the session setting. It fixes the OTP length at 4 and sends
     * submit taps to actionSubmit, actionSubmitV2, verifyOtp or submitEmailCheck instead of
     * submitForm.
     */
    private var isAccountFlow: Boolean = false
    /**
     * From IS_LOGIN_PHONE; selects the login-flow OTP branches and the login analytics.
     */
    private var isLoginFlow: Boolean = false
    /**
     * From is_login_with_email_otp. It selects the details form with name and email, 5-digit email
     * codes, and the link-flow navigation after login.
     */
    private var isLinkFlow: Boolean = false
    /**
     * Set to the alternate-login hint text ("email/" plus a display name) when alternate login is
     * on. submitEmail adds the organisation prefix when this is an empty string.
     */
    private var lastPhone: String? = null
    /**
     * From IS_SIGN_UP. It chooses password-based requests, the signup JSON submits and, after
     * phone verification, the custom-fields or token-login paths.
     */
    private var isPasswordMode: Boolean = false
    /**
     * Shared request body built across steps. It starts empty or as the USER_OBJ extra, then gains
     * email, phone, otp and password keys. Several methods read keys with getString, which throws
     * a JSONException when a key is missing, so the step that writes a key must run first.
     */
    private var userJson: JSONObject = JSONObject()
    /**
     * From IS_SINGLE_CLICK_CHECKOUT. When true, the phone comes from the PHONE_NUMBER extra rather
     * than the field, and email-code submits are marked "signedIn".
     */
    private var isEmailVerified = false
    /**
     * Number of code boxes: 5 by default, set to 4 in onCreate for the account flow before the
     * views are sized.
     */
    private var otpLength = 5
    /**
     * From SHOW_NAME_FIELD, which defaults to true. It shows the name row, makes submitSignup
     * validate the name, and picks "signup" over "signin".
     */
    private var isFirstRun: Boolean = true
    private var isFromLoginPage: Boolean = false
    /**
     * Only one running timer is referenced here; stopResendCountdown cancels it and clears the
     * reference.
     */
    private var resendTimer: CountDownTimer? = null
    /**
     * From IS_VERIFY_EMAIL, and set to true by navigateToEmailVerification. When true, submit taps
     * verify an email code rather than a phone.
     */
    private var isOtpEnabled: Boolean = false
    /**
     * While true, submitForm logs in with the email and password instead of requesting a code.
     */
    private var isAccountLocked: Boolean = false
    /**
     * Set to true when the user taps resend and passed to each Login request. It makes success
     * handlers show an "OTP sent to" toast, and is cleared only when otpSendResult succeeds.
     */
    private var resendRequested: Boolean = false
    /**
     * From IS_FROM_CUSTOM_FIELDS. When true, the back button stays visible even for compulsory
     * verification.
     */
    private var isFromCustomFields: Boolean = false
    /**
     * From PRIMARY_FIELD_VERIFICATION, either "phone" or "email"; submitForm sets it to "phone"
     * after requesting a code for a +91 number. When set, submitForm verifies the code for that
     * field before any other branch.
     */
    var loginType: String? = null

    /**
     * INPUT_TYPE extra in the account flow. In password mode a resend goes through sendOtp when it
     * is "phone", and through the forgot-password request otherwise.
     */
    private var inputType: String = ""
    /**
     * Holds the FLOW_TYPE extra in the account flow.
     */
    private var countryCode: String = ""
    /**
     * From IS_SOCIAL_LOGIN. It makes later steps send a Google token or a profile update instead
     * of the password or OTP login.
     */
    private var isSocialLogin: Boolean = false
    /**
     * Registered in onStart and unregistered in onStop; its listener is replaced on each
     * registration.
     */
    private var smsReceiver = SmsBroadcastReceiver()
    private val _inputText = MutableStateFlow("")
    private val inputText: StateFlow<String> = _inputText.asStateFlow()
    /**
     * From UPDATE_EMAIL, or set when sign-up returns a placeholder address. It makes
     * actionSubmitV2 ask for a real email first.
     */
    private var hasDummyEmail = false
    /**
     * Set after a response reports a new user. Later unique-phone results then refresh the push
     * token and dispatch Resend instead of requesting a login code.
     */
    private var isFirstRnFlag = false

    private fun fetchIpAndSubmit(identifier: String) {
        val sourceJson = JSONObject()
        val from = intent?.getStringExtra("source") ?: "other"
        sourceJson.put("source", from)
        sourceJson.put("sourceId", intent?.getStringExtra("sourceId"))
        userJson.put("signupParams", sourceJson)

        // Only one of the two callbacks builds the request, so exactly one SignUp dispatch follows
        // each lookup.
        CourseApi.getIpInfo(callback = object : CourseApi.IpInfoCallback {
            override fun onError(apiError: ApiError?) {
                // The identifier goes in as phoneNo; callers pass the literal "signup" here, not a
                // number.
                viewModel.dispatch(
                    LoginAction.SignUp(
                        // the stored email carries a "<prefix>-" part that is left out here
                        email = userJson.getString("email").toString()
                            .replace("${sessionUtility.getOrganisationAlias()}-", ""),
                        phoneNo = identifier,
                        lastName = userJson.getString("fname").toString(),
                        requestJson = userJson.toString()
                    )
                )
            }

            // Arguments are positional: identifier, the IP, the whole userJson, the stripped email
            // and fname. sendSignupRequest reorders them into the SignUp action.
            override fun onSuccess(ipInfo: JSONObject) {
                userJson.put("ipInfo", ipInfo)
                // A missing "ip" key gives an empty string, not an error.
                val ip = ipInfo.optString("ip", "")
                sendSignupRequest(
                    identifier,
                    ip,
                    userJson,
                    userJson.getString("email").toString()
                        .replace("${sessionUtility.getOrganisationAlias()}-", ""),
                    userJson.getString("fname").toString()
                )
            }
        })
    }

    /**
     * Dispatches a login request that asks the server to send a code to the identifier, with
     * isLogin true and the current resend flag.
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
     * Asks for a code again with isLogin false. Outside password mode only the number is sent; in
     * password mode the stripped email and the stored password are added, so userJson must hold
     * both keys.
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
                        .replace("${sessionUtility.getOrganisationAlias()}-", ""),
                    password = userJson.getString("password")
                )
            )
        }
    }

    /**
     * Sends a phone login that also carries the stored email and password. optString turns missing
     * keys into empty strings, so it works before userJson is filled. isLogin follows isLoginFlow.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun sendEmailRequest(phoneNumber: String, showLoader: Boolean) {
        val identifierValue = userJson.optString("email", "")
        val passwordValue = userJson.optString("password", "")
        viewModel.dispatch(
            LoginAction.Login(
                identifier = phoneNumber, siteId = "YOUR_SITE_ID", isLogin = isLoginFlow,
                resendRequested = resendRequested,
                username = identifierValue.replace("${sessionUtility.getOrganisationAlias()}-", ""),
                password = passwordValue
            )
        )
    }

    /**
     * Forgot-password request for the phone or email identifier; the stripped userJson email goes
     * as username, so "email" must be present.
     */
    private fun sendForgotPasswordRequest(identifier: String) {
        viewModel.dispatch(
            LoginAction.ForgotPassword(
                identifier = identifier,
                siteId = "YOUR_SITE_ID",
                isLogin = false,
                resendRequested = resendRequested,
                username = userJson.getString("email")
                    .replace("${sessionUtility.getOrganisationAlias()}-", "")
            )
        )
    }

    /**
     * Logs in with the phone plus the email and password stored in userJson. Both keys are read
     * with getString, so loginWithPassword or the signup step must write them first.
     */
    private fun sendPasswordLogin(identifier: String) {
        viewModel.dispatch(
            LoginAction.Login(
                identifier = identifier,
                siteId = "YOUR_SITE_ID",
                isLogin = false,
                resendRequested = resendRequested,
                username = userJson.getString("email")
                    .replace("${sessionUtility.getOrganisationAlias()}-", ""),
                password = userJson.getString("password")
            )
        )
    }

    /**
     * Each text uses the localized string, with the given key as fallback.
     */
    private fun setLabels() {
        binding.tvSkip.text = applicationLevel.getLocalizedString(StringRes.skip_for_now, "skip_for_now")
        binding.btnSubmit.text = applicationLevel.getLocalizedString(StringRes.next, "next")
        binding.passwordlyt.hint = applicationLevel.getLocalizedString(StringRes.password, "password")
        binding.emailotplyt.hint = applicationLevel.getLocalizedString(StringRes.enter_email, "email")
    }

    /**
     * Wires every interactive view. It runs once from onCreate, after setupFromIntent has set the
     * flags these handlers read.
     */
    private fun setupListeners() {
        binding.edtEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Typing clears any email error left by validation.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.emailotplyt?.let {
                    it.error = null
                    it.isErrorEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        binding.backButton.setOnClickListener { onBackPressed() }

        // The button is disabled at once and re-enabled 1500 ms later whatever the request does,
        // so repeated taps within that time do not send duplicate requests. The routing checks the
        // most specific account-flow case first: a locked email goes to actionSubmit, no email
        // code to actionSubmitV2, and an email code to the code check or the code request.
        // Everything else goes to submitForm.
        binding.btnSubmit.setCustomClickListener {
            binding.btnSubmit.apply { isEnabled = false; isClickable = false }
            when {
                isAccountFlow && emailLocked -> actionSubmit()
                isAccountFlow && !isOtpEnabled -> actionSubmitV2()
                isAccountFlow && isOtpEnabled -> {
                    // While the code field shows, the tap verifies the 4-digit code; before that
                    // it validates the email and requests a code.
                    if (binding.otpView.visibility == View.VISIBLE) verifyOtp() else submitEmailCheck()
                }

                else -> submitForm()
            }
            Handler(Looper.getMainLooper()).postDelayed({
                binding.btnSubmit.apply { isEnabled = true; isClickable = true }
            }, 1500)
        }

        binding.tvSkip.setOnClickListener {
            isSessionActive = true
            AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.skipEvent())
            onBackPressed()
        }

        // One text view serves as the forgot-password link, the resend link and the countdown, so
        // this handler decides what to do by comparing its current text with the localized
        // strings. While the countdown text is shown, the account-flow branch matches neither
        // string and does nothing.
        binding.actionLinkText.setOnClickListener {
            if (isAccountFlow) {
                if (binding.actionLinkText.text.equals(
                        applicationLevel.getLocalizedString(
                            StringRes.resend_code,
                            "resend_code"
                        )
                    )
                ) {
                    // The flag goes into the next request, and the cleared field makes the user
                    // enter the new code.
                    resendRequested = true
                    binding.otpView.setText("")
                    // Resend target: the known phone, or userJson's phone when none is set.
                    // Password mode uses the forgot-password request unless the input is a phone.
                    if (emailLocked && hasDummyEmail) {
                        sendOtp(phoneNumber ?: userJson.optString("phone"), null)
                    } else if (isPasswordMode) {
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
                } else if (binding.actionLinkText.text.toString()
                        .equals(applicationLevel.getLocalizedString(StringRes.forgotpassword, "forgotpassword"))
                ) {
                    // Reset needs a valid typed email, since the dialog sends exactly that
                    // address.
                    if (!ValidationUtils.isValidEmail(
                            binding.edtEmail.text.toString().trim()
                        )
                    ) {
                        binding.emailotplyt!!.setError(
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

                // The account flow never reaches the non-account handling below.
                return@setOnClickListener
            }

            // Primary-field verification resends for the field being verified: a phone code
            // through resendOtpRequest (userJson must hold "phone"), or an email code by repeating
            // the whole signup request. The countdown restarts at once rather than on the
            // response.
            if (binding.actionLinkText.text.equals(applicationLevel.getLocalizedString(StringRes.resend_code, "resend_code"))) {
                if (!loginType.isNullOrEmpty()) {
                    resendRequested = true
                    binding.otpView.setText("")
                    if (loginType == "phone") {
                        resendOtpRequest(userJson.getString("phone"))
                    } else {
                        fetchIpAndSubmit("signup")
                    }

                    startResendCountdown()
                    return@setOnClickListener
                }
            }

            // Resend Otp in Normal Mode
            binding.otpView.setText("")
            // With no login, manual or link flow and no known number, the link always acts as
            // forgot password here.
            if (!isLoginFlow && !isManualFlow && !isLinkFlow && phoneNumber.isNullOrEmpty()) {
                if (!ValidationUtils.isValidEmail(
                        binding.edtEmail.text.toString().trim()
                    )
                ) {
                    binding.emailotplyt!!.setError(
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
            // Remaining resend case: logs the flow, starts the countdown only for a known number,
            // then re-runs the submit routing with resendRequested set, so the request built there
            // carries the flag.
            if (binding.actionLinkText.text.equals(
                    applicationLevel.getLocalizedString(
                        StringRes.resend_code,
                        "resend_code"
                    )
                )
            ) {

                // Resend Otp for MANUAL_FLOW or Login Flow
                if (isManualFlow) {
                    AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.manualFlowEvent())

                } else if (isLoginFlow) {
                    AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.loginFlowEvent())
                } else if (!phoneNumber.isNullOrEmpty()) {
                    startResendCountdown()
                }
                resendRequested = true
                binding.btnSubmit.performClick()
            }
        }
        // Filling every code box submits at once, as if the button had been tapped; the code is
        // read back from otpView.
        binding.otpView.setOtpCompletionListener { otp -> clickSubmitButton(this, otp)
        }
    }

    private var isResendRunning = false

    /**
     * RESULT_OK arrives only when the user allows the app to read the message; a refusal or a
     * missing text extra leaves the field unchanged.
     */
    private fun onSmsConsentResult(activity: EmailPhoneLoginActivity, result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val smsMessage = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            smsMessage?.let { activity.fillOtpFromMessage(it) }
        }
    }

    /**
     * A null sender accepts a matching message from any sender. The matching SMS_RETRIEVED
     * broadcast then reaches smsReceiver, which launches the consent dialog.
     */
    private fun requestSmsConsent() {
        val client = SmsRetriever.getClient(this)
        client.startSmsUserConsent(null)
            .addOnSuccessListener(EmailPhoneLoginSuccessListener())
            .addOnFailureListener(EmailPhoneLoginFailureListener())
    }

    /**
     * Routes a completed code through the same click handler as a tap, so every path reads the
     * code from otpView.
     */
    private fun clickSubmitButton(activity: EmailPhoneLoginActivity, otp: String) {
        activity.binding.btnSubmit.performClick()
    }

    /**
     * Email and password form: hides the phone and code views, sets the forgot-password link, and
     * prefills emailId when it is non-empty.
     */
    private fun showEmailEntryState() {
        binding.phoneContainer.visibility = View.GONE
        binding.otpView.visibility = View.GONE
        binding.titleText.text = applicationLevel.getLocalizedString(
            StringRes.enter_email, "enter_email"
        )
        binding.actionLinkText.text = applicationLevel.getLocalizedString(
            StringRes.forgotpassword, "forgotpassword"
        )
        binding.emailotplyt.visibility = View.VISIBLE
        binding.passwordlyt.visibility = View.VISIBLE
        binding.otpView.visibility = View.GONE
        binding.namelyt.visibility = View.GONE

        emailId?.let {
            if (it.isNotEmpty()) {
                binding.edtEmail.setText(it)
            }
        }
        // The field is locked only when there is an address to show, so an empty locked flow can
        // still be typed in.
        if (emailLocked && !emailId.isNullOrEmpty()) {
            binding.edtEmail.isEnabled = false
            binding.edtEmail.isClickable = false
        }
        // In the account email login, the email field is hidden, leaving just the password under
        // the password prompt.
        if (isAccountFlow && emailLogin) {
            binding.titleText.text = applicationLevel.getLocalizedString(
                StringRes.enter_password, "enter_email"
            )
            binding.emailotplyt.visibility = View.GONE
        }
    }


    /**
     * Replaces the whole form with the chooser for phones linked to more than one account; the
     * keyboard is hidden first so it does not cover the list.
     */
    private fun showComposeList(
        listItems: List<Any>,
    ) {
        hideKeyboard(this)

        binding.formContainer.visibility = View.GONE
        binding.composeView.visibility = View.VISIBLE
        setupComposeList(listItems)
    }

    /**
     * Each item is shown by its toString. The composition is disposed when the view tree's
     * lifecycle is destroyed, and picking an address calls onEmailSubmitted.
     */
    private fun setupComposeList(
        listItems: List<Any>,
    ) {
        val onSubmit: (String) -> Unit = { onEmailSubmitted(it) }
        binding.composeView.apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                // Cancelling the chooser behaves like a back press.
                EmailChooserScreen(
                    onClick = onSubmit,
                    emailsList = listItems.map { it.toString() },
                    onBackPress = { onBackPressed() }
                )
            }
        }
    }

    /**
     * phoneNumber must be set when an address is picked; the non-null assertion throws when it is
     * null.
     */
    private fun onEmailSubmitted(newEmail: String) {
        val phone = phoneNumber!!
        applyNewEmail(phone, newEmail)
        Log.d("EMAIL SCREEN SUBMIT CLICKED", newEmail)
    }

    /**
     * Uses the given number, or the picker's code plus the typed digits. Numbers shorter than 5
     * characters, code included, are rejected: "+91" with "1" gives "+911", which is 4 characters.
     * Prefilled-phone password mode sends a code request for +91 numbers and a full signup for
     * others; every other case goes through sendEmailRequest.
     */
    private fun submitPhoneNumber(phoneNumber: String? = null) {
        val fullPhone = if (!phoneNumber.isNullOrEmpty()) {
            phoneNumber
        } else {
            binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text.toString().trim()
        }

        if (fullPhone.isNullOrEmpty()) {
            showLongToast(
                applicationLevel.getLocalizedString(StringRes.please_enter_your_mobile_number, "please_enter_your_mobile_number")
            )
            return
        }
        if (fullPhone.length < 5) {
            showLongToast(
                applicationLevel.getLocalizedString(StringRes.please_enter_a_valid_mobile_number, "please_enter_a_valid_mobile_number")
            )
            return
        }

        // Prefilled phone flow
        if (hasPhonePrefill && isPasswordMode) {
            userJson.put("phone", fullPhone)

            if (fullPhone.startsWith("+91")) {
                resendOtpRequest(fullPhone)
            } else {
                fetchIpAndSubmit("signup")
            }
        } else {
            sendEmailRequest(fullPhone, isManualFlow)
        }
    }

    /**
     * Turns the link into a 30-second countdown ticking each second; on finish it shows the resend
     * text in bold primary colour. The click handler matches that exact text, so resend works only
     * after the timer ends. A new timer replaces the field's reference.
     */
    private fun startResendCountdown() {
        isResendRunning = false
        binding.actionLinkText.visibility = View.VISIBLE
        binding.actionLinkText.typeface = Typeface.DEFAULT
        binding.actionLinkText.setTextColor(getColor(ColorRes.white))
        resendTimer = object : CountDownTimer(30000, 1000) {
            override fun onFinish() {
                stopResendCountdown()
                binding.actionLinkText.text = applicationLevel.getLocalizedString(StringRes.resend_code, "resend_code")
                binding.actionLinkText.typeface = Typeface.DEFAULT_BOLD
                binding.actionLinkText.setTextColor(getColor(ColorRes.colorPrimary))
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors: 29 400 ms left gives 29 seconds.
                val secondsLeft = (millisUntilFinished / 1000).toInt()
                binding.actionLinkText.text = applicationLevel.getLocalizedString(
                    StringRes.resend_code_in_sec,
                    "resend_code_in_sec",
                    formatSecondsToClock(secondsLeft)
                )
            }
        }
        resendTimer!!.start()
    }

    /**
     * Does nothing when no timer exists; onDestroy calls it so that no tick touches views after
     * the screen is gone.
     */
    private fun stopResendCountdown() {
        resendTimer?.cancel()
        resendTimer = null
    }

    /**
     * Returns false and shows the error when the trimmed field is not a valid email; on success it
     * clears and hides the error.
     */
    private fun validateEmailInput(): Boolean {
        val email = binding.edtEmail.text.toString().trim()

        if (!ValidationUtils.isValidEmail(email)) {
            binding.emailotplyt.error = applicationLevel.getLocalizedString(
                StringRes.valid_email_id_alert,
                "valid_email_id_alert"
            )
            return false
        }

        binding.emailotplyt!!.error = null
        binding.emailotplyt!!.isErrorEnabled = false
        return true
    }

    private fun submitEmail() {
        if (!validateEmailInput()) return
        if (!validatePassword()) return
        val raw = binding.edtEmail.text.toString().trim()
        val replace = raw.replace(sessionUtility.getOrganisationAlias() + "-", "")
        val pwd = binding.edtPassword.text.toString().trim()
        userJson.put("password", pwd)

        // The stripped text is checked again, because removing a typed prefix can leave an invalid
        // address.
        if (!ValidationUtils.isValidEmail(replace)) {
            binding.emailotplyt!!.error = applicationLevel.getLocalizedString(
                StringRes.valid_email_id_alert,
                "valid_email_id_alert"
            )
            shakeView(binding.edtEmail)
            return
        }

        // Nothing is sent without a network; the user only gets a toast.
        if (AppUtils.isNetworkAvailable(applicationContext)) {
            hideKeyboard(this)
            // Prefixed with the org id when no phone is known or the input is an email
            val email = if (lastPhone?.isEmpty() == true || replace.indexOf('@') > 0) {
                sessionUtility.getOrganisationAlias() + "-" + replace
            } else {
                replace
            }
            viewModel.dispatch(LoginAction.EmailPassword(email, pwd))
        } else {
            showLongToast(applicationLevel.getLocalizedString(StringRes.no_internet_connection2, "no_internet_connection2"))
        }
    }

    /**
     * Asks for confirmation; only OK sends the reset. The prefixed address is read from the field
     * and the network is checked at that moment, not when the dialog opens.
     */
    private fun showResetPasswordDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(
                applicationLevel.getLocalizedString(StringRes.reset_password, "reset_password")
            )
            .setMessage(
                applicationLevel.getLocalizedString(StringRes.resetpasswordconfmsg, "resetpasswordconfmsg")
            )
            .setCancelable(true)
            .setPositiveButton(applicationLevel.getLocalizedString(StringRes.ok, "ok")) { _, _ ->
                if (AppUtils.isNetworkAvailable(this)) {
                    viewModel.dispatch(LoginAction.ResetPassword(sessionUtility.getOrganisationAlias() + "-" + binding.edtEmail.text.toString().trim()))
                } else {
                    showLongToast(
                        applicationLevel.getLocalizedString(StringRes.no_internet_connection2, "no_internet_connection2")
                    )
                }
            }
            .show()
    }

    /**
     * Dispatches SignUp with its arguments in the order lastName, phoneNumber, signature,
     * firstName, then signupParams as text (a null object becomes "null"). fetchIpAndSubmit fills
     * them so the action receives the stripped email, the identifier, fname, the IP and the full
     * user JSON.
     */
    internal fun sendSignupRequest(
        phoneNumber: String,
        firstName: String,
        signupParams: JSONObject?,
        lastName: String,
        signature: String
    ) {
        viewModel.dispatch(LoginAction.SignUp(
            lastName, phoneNumber, signature, firstName, signupParams.toString()
        ))
    }

    /**
     * Starts a link-flow signup or signin from the details form. The name is checked only when the
     * name row is shown (isFirstRun), and the email is always checked. A fresh JSON with the
     * prefixed email, the name and the source params is built, not userJson, and passed to the IP
     * lookup callback with this activity and the mode string.
     */
    private fun submitSignup(fname: String) {
        if (isFirstRun && !validateName()) {
            return
        }

        if (!validateEmailInput()) {
            return
        }
        val json = JSONObject()
            json.put("email",
                "${sessionUtility.getOrganisationAlias()}-${binding.edtEmail.text.toString().trim()}")
            json.put("fname", binding.nameInput.text.toString().trim())

        val signUpJson = JSONObject()
        signUpJson.put("source", intent?.getStringExtra("source") ?: "other")
        signUpJson.put("sourceId", intent?.getStringExtra("sourceId"))
        json.put("signupParams", signUpJson)

        CourseApi.getIpInfo(EmailPhoneLoginIpCallback(json, this, fname))
    }

    /**
     * True only for a user who still has sign-up fields to fill (isRegistered) and lacks the
     * required permissions. Callers then skip completeSignup or open CustomFieldsActivity.
     */
    private fun needsPermissionPrompt():Boolean {
        return isRegistered && !AppUtils.hasPermissions(
            this, sessionUtility.getRequiredPermission()
        )
    }

    /**
     * While true, the next submitForm call asks for a code again instead of checking the typed
     * one, then clears the flag.
     */
    private var otpResendPending: Boolean = false

    /**
     * Routes a submit outside the account flow. The order of checks matters: the prefilled-phone
     * first step, then the code for the primary field (phone, then email), then a prefilled known
     * number, email login, the manual/login/known-phone OTP flow, and last email verification or
     * the link flow. The first case that matches builds the request.
     */
    private fun submitForm() {
        if (hasPhonePrefill) {
            // First step of a prefilled-phone sign-up, taken while the code field is hidden and
            // the user came from social login or from email with auto-fill.
            if (binding.otpView.visibility == View.GONE && (isSocialLogin || (emailLogin && isAutoFillEnabled))) {
                var phoneInput =
                    binding.countryCodePicker.selectedCountryCodeWithPlus.toString() + binding.edtPhoneNumber.text.toString()

                // Non-email sign-ups send an empty password.
                if (!emailLogin) {
                    userJson.put("password", "")
                }
                // The number counts the picker code, so the 5-character minimum applies to the
                // whole text.
                if (phoneInput.length >= 5) userJson.put("phone", phoneInput)


                if (phoneInput.length == 0) {
                    showLongToast(
                        applicationLevel.getLocalizedString(
                            StringRes.please_enter_your_mobile_number,
                            "please_enter_your_mobile_number"
                        )
                    )
                    return
                } else if (phoneInput.startsWith("+91")) {
                    if (binding.edtPhoneNumber.text.toString().trim().length != 10) {
                        showLongToast(
                            applicationLevel.getLocalizedString(
                                StringRes.please_enter_a_valid_mobile_number,
                                "please_enter_a_valid_mobile_number"
                            )
                        )
                        return
                    }
                } else if (phoneInput.length < 5) {
                    showLongToast(
                        applicationLevel.getLocalizedString(
                            StringRes.please_enter_a_valid_mobile_number,
                            "please_enter_a_valid_mobile_number"
                        )
                    )
                    return
                }

                // +91 numbers get a code first, and loginType becomes "phone" so the next submit
                // takes the code branch below. Other codes sign up directly: the signup JSON in
                // password mode, otherwise SubmitSignup under the organisation id. When neither
                // flag is set, the branch only stores the phone and returns.
                if (isAutoFillEnabled || isPasswordMode) {
                    if (binding.countryCodePicker.selectedCountryCodeWithPlus.toString().startsWith("+91")) {
                        loginType = "phone"
                        resendOtpRequest(userJson.getString("phone").toString())
                    } else {
                        if (isPasswordMode) {
                            viewModel.dispatch(LoginAction.SubmitJson(
                                AppPreferences.addSignupParams(userJson, intent).toString()
                            ))
                        } else {
                            viewModel.dispatch(LoginAction.SubmitSignup(applicationLevel.getOrgId(), userJson.toString()))
                        }
                    }

                }
                return
            }
        }
        // Phone-code step: the code needs at least 4 characters. Plain and unverified password
        // flows send the signup JSON with the code; the auto-fill flow adds the typed number,
        // unless the phone came from checkout, and signs up.
        if (loginType == "phone") {
            if (validateOtp("phone")) {

                if (!isAutoFillEnabled || (isPasswordMode && !isEmailVerified)) {

                    userJson.put("otp", binding.otpView.text.toString())
                    viewModel.dispatch(LoginAction.SubmitJson(
                            AppPreferences
                                .addSignupParams(userJson, intent)
                                .toString()
                        ))
                } else {
                    if (!isEmailVerified) {
                        val fullPhone = binding.countryCodePicker.selectedCountryCodeWithPlus.toString() +
                                binding.edtPhoneNumber.text.toString().trim()
                        if (fullPhone.length >= 5) userJson.put("phone", fullPhone)
                    }

                    userJson.put("otp", binding.otpView.text.toString().trim())
                    viewModel.dispatch(LoginAction.SubmitSignup(applicationLevel.getOrgId(), userJson.toString()))
                }
            }
        } else if (loginType == "email") {
            // Email-code step: the code needs at least 5 characters. The stored email loses its
            // prefix and is written back to userJson; checkout users are verified as "signedIn".
            // Auto-fill sign-ups instead add the typed phone and sign up.
            if (validateOtp("email")) {

                if (!isAutoFillEnabled || isPasswordMode || isEmailVerified) {

                    var creds = userJson.getString("email").toString()
                    creds = creds.replace(sessionUtility.getOrganisationAlias() + "-", "")
                    userJson.put("email", creds)
                    if (isEmailVerified) {
                        viewModel.dispatch(LoginAction.VerifyOtp(userJson.getString("email").toString(), binding.otpView.text.toString(),userJson.toString(), "signedIn"))
                    } else {
                        viewModel.dispatch(LoginAction.VerifyOtp(userJson.getString("email").toString(), binding.otpView.text.toString(),userJson.toString()))
                    }
                } else {

                    if (!isEmailVerified) {
                        val fullPhone = binding.countryCodePicker.selectedCountryCodeWithPlus.toString() +
                                binding.edtPhoneNumber.text.toString().trim()
                        if (!isEmailVerified && fullPhone.length >= 5) userJson.put("phone", fullPhone)
                    }
                    viewModel.dispatch(LoginAction.SubmitSignup(applicationLevel.getOrgId(), userJson.toString()))

                }

            }
        } else if (hasPhonePrefill && !phoneNumber.isNullOrEmpty()) {

            // A known prefilled number only checks the code once the field shows and no resend is
            // pending; otherwise the tap does nothing.
            if (binding.otpView.visibility == View.VISIBLE && !otpResendPending) {
                if (validateOtp("phone")) {
                    resendOtp(phoneNumber!!, binding.otpView.text.toString())
                }
            }
        } else if (emailLogin) {
            submitEmail()
        } else if (isManualFlow || isLoginFlow || !phoneNumber.isNullOrEmpty()) {

            // A locked account logs in with the email and password; the phone is the known number
            // or the picker code plus the typed digits.
            if (isAccountLocked) {
                if (!validateEmailInput()) return

                loginWithPassword(
                    if (!phoneNumber.isNullOrEmpty()) phoneNumber!!
                    else binding.countryCodePicker.selectedCountryCodeWithPlus.toString() + binding.edtPhoneNumber.text.toString(),
                    binding.edtEmail.text.toString().trim()
                )
                return
            }
            // Request the OTP first unless the OTP field is already shown for a known number
            if (otpResendPending || binding.otpView.visibility != View.VISIBLE) {
                if (otpResendPending || phoneNumber.isNullOrEmpty()) {
                    submitPhoneNumber(phoneNumber)
                    otpResendPending = false
                    return
                }
            }
            // Codes shorter than 4 characters are refused before anything is sent.
            if (binding.otpView.text.toString().isEmpty()) {
                showLongToast(
                    applicationLevel.getLocalizedString(
                        StringRes.please_enter_otp,
                        "please_enter_otp"
                    )
                )
            } else if (binding.otpView.text.toString().length < 4) {
                showLongToast(applicationLevel.getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
            } else {
                // A typed number in the manual flow (not social, not password) signs up with phone
                // and code. Other cases without a known number send the signup JSON. A known
                // number, or the login flow, verifies the code through ResendOtp.
                if (!isLoginFlow && phoneNumber.isNullOrEmpty()) {

                    if (isManualFlow && phoneNumber.isNullOrEmpty() && !isSocialLogin && !isPasswordMode) {
                        val fullPhone = binding.countryCodePicker.selectedCountryCodeWithPlus.toString() +
                                binding.edtPhoneNumber.text.toString().trim()
                        if (fullPhone.length >= 5) userJson.put("phone", fullPhone)
                        userJson.put("otp", binding.otpView.text.toString().trim())
                        viewModel.dispatch(LoginAction.SubmitSignup(applicationLevel.getOrgId(), userJson.toString()))
                    } else {
                        userJson.put("otp", binding.otpView.text.toString())
                        viewModel.dispatch(LoginAction.SubmitJson(AppPreferences.addSignupParams(userJson, intent).toString()))
                        if (isManualFlow) {
                            var eventBuilder = AnalyticsHelper.AnalyticsEvent.instance.build()
                            AnalyticsHelper.instance.trackEvent(
                                eventBuilder
                            )
                        }
                    }
                } else {
                    resendOtp(
                        if (!phoneNumber.isNullOrEmpty()) phoneNumber!!
                        else binding.countryCodePicker.selectedCountryCodeWithPlus.toString() + binding.edtPhoneNumber.text,
                        binding.otpView.text.toString()
                    )
                }
            }
        } else {
            if (isOtpEnabled) {
                // Once the code field shows, the typed code is submitted; before that, the email
                // is validated and a code is requested.
                if (binding.otpView.visibility == View.VISIBLE) {
                    if (binding.otpView.text?.length == 4) {
                        showLongToast(
                            applicationLevel.getLocalizedString(
                                StringRes.invalid_otp,
                                "invalid_otp"
                            )
                        )
                        return
                    }
                    viewModel.dispatch(LoginAction.OtpSubmit(binding.otpView.text.toString()))
                } else {
                    if (!validateEmailInput()) return
                    requestEmailCode(binding.edtEmail.text.toString().trim())
                }
            } else if (isLinkFlow) {
                if (!otpResendPending) {
                    if (binding.otpView.visibility == View.VISIBLE) {
                        if (binding.otpView.text.toString().isEmpty()) {
                            showLongToast(
                                applicationLevel.getLocalizedString(
                                    StringRes.please_enter_otp,
                                    "please_enter_otp"
                                )
                            )
                            return
                        } else if (binding.otpView.text.toString().length < 5) {
                            showLongToast(
                                applicationLevel.getLocalizedString(
                                    StringRes.invalid_otp,
                                    "invalid_otp"
                                )
                            )
                            return
                        } else if (binding.otpView.text?.length == 5) {
                            viewModel.dispatch(LoginAction.VerifyOtp(binding.edtEmail.text.toString(), binding.otpView.text.toString()))
                            return
                        } else {
                            showLongToast(
                                applicationLevel.getLocalizedString(
                                    StringRes.invalid_otp,
                                    "invalid_otp"
                                )
                            )
                            return
                        }
                    }
                }
                submitSignup(if (isFirstRun) "signup" else "signin")

            }
        }
    }

    /**
     * Only a blank name fails; the error stays until validation runs again.
     */
    private fun validateName(): Boolean {
        if (binding.nameInput.text.toString().trim().isEmpty()) {
            binding.namelyt.error = applicationLevel.getLocalizedString(StringRes.valid_name_alert, "valid_name_alert")
            focusView(binding.nameInput)
            return false
        }

        return true
    }

    private var otpSkipped = false
    private var isFlagged = false


    /**
     * The trim drops spaces and control characters, so a password of only spaces counts as empty.
     * The error icon is removed from the field.
     */
    private fun validatePassword(): Boolean {
        if (binding.edtPassword.text.toString().trim { it <= ' ' }.isEmpty()) {
            binding.passwordlyt.error = applicationLevel.getLocalizedString(
                StringRes.please_enter_your_password, "please_enter_your_password"
            )
            focusView(binding.edtPassword)
            binding.passwordlyt.errorIconDrawable = null
            return false
        }
        binding.passwordlyt.error = null
        binding.passwordlyt.isErrorEnabled = false
        return true
    }

    /**
     * Account-flow email code: exactly 4 characters, matching otpLength there; only the code is
     * sent.
     */
    private fun verifyOtp() {
        if (binding.otpView.text?.length != 4) {
            showLongToast(applicationLevel.getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
        } else {
            viewModel.dispatch(LoginAction.VerifyOtp(binding.otpView.text.toString()))
        }
    }

    /**
     * Account-flow submit when the email is locked. Link flow: a visible phone entry requests a
     * code; a visible code field finishes sign-up; otherwise the 5-digit email code is checked, or
     * the details form is submitted once the code field is hidden or skipped. Outside the link
     * flow, the code field finishes sign-up or logs in with the code, and the email field checks
     * the address and password.
     */
    private fun actionSubmit() {
        if (isLinkFlow && (binding.phoneContainer.visibility == View.VISIBLE && isManualFlow)) {
            // The picker code and the typed digits become the known number even when the field is
            // empty, so later steps reuse them.
            phoneNumber = "${binding.countryCodePicker.getSelectedCountryCodeWithPlus()}${binding.edtPhoneNumber.text}"
            sendOtp(phoneNumber ?: "")
        }
        else if (isLinkFlow && binding.otpView.visibility == View.VISIBLE && isManualFlow) {
            // normalizePhone both fills phoneNumber and checks the code length; finishing sign-up
            // also needs isOtpVerification.
            if (normalizePhone("phone") && isOtpVerification) {
                userJson.put("phone", phoneNumber)
                userJson.put("otp", binding.otpView.text.toString())
                // completeSignup is sent only when no permission prompt is still pending;
                // otherwise the user finishes elsewhere.
                if (!needsPermissionPrompt()) {
                    userJson.put("completeSignup", true)
                }
                viewModel.dispatch(LoginAction.SubmitSignup(domain = applicationLevel.getDomain(), json = userJson.toString()))
            }
        }
        else if (isLinkFlow) {
            // Three length checks let only a 5-character code reach VerifyLoginOtp with the typed
            // email.
            if (!otpSkipped && binding.otpView.visibility == View.VISIBLE) {
                if (binding.otpView.text.toString().isEmpty()) {
                    showLongToast(applicationLevel.getLocalizedString(
                        StringRes.please_enter_otp, "please_enter_otp"
                    ))
                } else if (binding.otpView.text.toString().length < 5) {
                    showLongToast(applicationLevel.getLocalizedString(
                        StringRes.invalid_otp, "invalid_otp"
                    ))
                } else if (binding.otpView.text?.length != 5) {
                    showLongToast(applicationLevel.getLocalizedString(
                        StringRes.invalid_otp, "invalid_otp"
                    ))
                } else {
                    viewModel.dispatch(
                        LoginAction.VerifyLoginOtp(
                            email = binding.edtEmail.text.toString(),
                            otp = binding.otpView.text.toString()
                        )
                    )
                }
            } else {
                submitSignup(if (isFirstRun) "signup" else "signin")
            }
        }
        else {
            if (binding.otpView.visibility == View.VISIBLE) {
                if (normalizePhone("phone")) {
                    if (isOtpVerification) {
                        userJson.put("phone", phoneNumber)
                        userJson.put("otp", binding.otpView.text.toString())
                        // Outside the link flow, completion also waits when the session defers
                        // sign-up.
                        if (!needsPermissionPrompt() && !sessionUtility.isSignupDeferred()) {
                            userJson.put("completeSignup", true)
                        }
                        viewModel.dispatch(LoginAction.SubmitSignup(applicationLevel.getDomain(), userJson.toString())
                        )
                    } else {
                        // Without the verification flag, the code is a plain login code for the
                        // known number.
                        sendLoginOtp(phoneNumber ?: "", binding.otpView.text.toString(), "login")
                    }
                }
            }
            else if (binding.edtEmail.visibility == View.VISIBLE) {
                val emailValue = "${sessionUtility.getOrganisationAlias()}-${binding.edtEmail.text}"
                    ?: userJson.optString("email", "").toString()
                val password = binding.edtPassword.text.toString()
                // Sends the prefixed typed email with the raw password for the server to check.
                viewModel.dispatch(LoginAction.CheckEmail(email = emailValue, password = password))
            }
        }
    }

    /**
     * Sends the trimmed number with the typed code; submitForm uses it to check a code against a
     * known number.
     */
    private fun resendOtp(phone: String, code: String) {
        viewModel.dispatch(LoginAction.ResendOtp(phone = phone.trim(), domain = "YOUR_APP_ID", code = code))
    }

    /**
     * Account-flow submit without email codes. The checks run in order: a placeholder email is
     * replaced first, then a visible phone entry logs in with a password or asks for a code, then
     * a visible code field is checked, and anything else checks the email and password.
     */
    private fun actionSubmitV2() {
        when {
            hasDummyEmail -> {
                // The real address is saved to the session, with the placeholder flag cleared,
                // before sign-up completes or CustomFieldsActivity opens with the user JSON.
                if (!validateEmailInput()) return
                userJson.put("email", "${sessionUtility.getOrganisationAlias()}-${binding.edtEmail.text}")
                sessionUtility.setIsDummyEmail(false)
                sessionUtility.setUserJson(userJson.toString())
                if (needsPermissionPrompt()) {
                    startActivity(Intent(this, CustomFieldsActivity::class.java)
                        .putExtras(intent.extras ?: Bundle())
                        .putExtras(intent)
                        .putExtra("USER_OBJ", userJson.toString())
                        .putExtra("SIGN_UP_FIELD_REQUIRED", isRegistered))
                } else {
                    userJson.put("completeSignup", true)
                    viewModel.dispatch(
                        LoginAction.SubmitSignup(
                            domain = applicationLevel.getDomain(),
                            json = userJson.toString()
                        )
                    )
                }
            }
            binding.phoneContainer.visibility == View.VISIBLE && isPasswordMode -> {
                Log.d(logTag, "actionSubmitV2: coming in 1")
                phoneNumber = "${binding.countryCodePicker.getSelectedCountryCodeWithPlus()}${binding.edtPhoneNumber.text}"
                // Password login needs email and password already in userJson, because
                // sendPasswordLogin reads both with getString.
                sendPasswordLogin(phoneNumber ?: "")
            }
            binding.phoneContainer.visibility == View.VISIBLE && !isPasswordMode -> {
                phoneNumber = "${binding.countryCodePicker.getSelectedCountryCodeWithPlus()}${binding.edtPhoneNumber.text}"
                sendOtp(phoneNumber ?: "", countryCode)
            }
            binding.otpView.visibility == View.VISIBLE -> {
                Log.d(logTag, "actionSubmitV2: coming in 3")
                if (normalizePhone("phone")) {
                    if (isOtpVerification) {
                        // Final signup step after OTP verification
                        val signupUser = JSONObject().apply {
                            put("phone", phoneNumber)
                            put("otp", binding.otpView.text.toString())

                            // isRegistered is set before needsPermissionPrompt runs, so without a
                            // locked email only the permissions decide completeSignup.
                            if (!emailLocked && isAccountFlow) {
                                isRegistered = true
                            }

                            if (!needsPermissionPrompt()) {
                                put("completeSignup", true)
                            }
                        }

                        viewModel.dispatch(
                            LoginAction.SubmitSignup(
                                domain = applicationLevel.getDomain(),
                                json = signupUser.toString()
                            )
                        )
                    } else {
                        // Normal OTP login or signup
                        sendLoginOtp(phoneNumber ?: "", binding.otpView.text.toString(), if (isPasswordMode) "signup" else "login")
                    }
                }
            }

            else -> {
                // Checks the prefixed emailId from the launch extras with the typed password.
                val email = "${sessionUtility.getOrganisationAlias()}-$emailId"
                    ?: userJson.optString("email", "").toString()
                val password = binding.edtPassword.text.toString()
                viewModel.dispatch(
                    LoginAction.CheckEmail(email = email, password = password)
                )
            }
        }
    }

    /**
     * The number is trimmed; mode is "login" or "signup" as the caller chooses.
     */
    private fun sendLoginOtp(phone: String, otp: String, mode: String) {
        viewModel.dispatch(
            LoginAction.SendLoginOtp(
                phoneNumber = phone.trim(),
                domain = "YOUR_APP_ID",
                otp = otp,
                mode = mode
            )
        )
    }

    /**
     * Requests a 4-digit email code, matching the account-flow code length, only for a valid typed
     * address.
     */
    private fun submitEmailCheck() {
        if (!validateEmailInput()) {
            return
        }
        requestEmailCode(binding.edtEmail.text.toString().trim(), 4)
    }

    /**
     * Masks the address with maskEmail and puts it on a new line of the "OTP sent to" text.
     */
    private fun getOtpSentMessage(destination: String): String {
        val masked = maskEmail(destination)
        return applicationLevel.getLocalizedString(StringRes.otp_sent_to_checkoutv2, "otp_sent_to", "\n${masked.trim()}")
    }

    private var isVerificationCompulsory: Boolean = false


    /**
     * Reads every launch extra into fields and shows the starting form. The checks run in order
     * and several return early: the account-flow branches return before the navigation extras
     * (course URL, billing, tab, book flag) are read, so those keep their defaults there. Only the
     * general path reaches the primary-field, link, email, verification and details screens, and
     * the back-button rules.
     */
    private fun setupFromIntent() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // A stored country, when present, presets the picker before any prefill below.
        val l = sessionUtility.getUserCountryCode()
        l?.let {
            binding.countryCodePicker.setDefaultCountryUsingNameCodeAndApply(it)
        }

        // The account flow sizes the code view first and keeps the input type and flow type for
        // later resends.
        if (isAccountFlow) {
            setupAccountFlow()

            val inputType = intent.getStringExtra("INPUT_TYPE")
            this.inputType = inputType ?: ""

            val flowtype = intent.getStringExtra("FLOW_TYPE")
            this.countryCode = flowtype ?: ""
        }

        isLoginFlow = intent.getBooleanExtra("IS_LOGIN_PHONE", false)
        isDestroyed = intent.getBooleanExtra("trigger_registration", false)
        isRegistered = intent.getBooleanExtra("SIGN_UP_FIELD_REQUIRED", false)
        hasDummyEmail = intent.getBooleanExtra("UPDATE_EMAIL", false)
        isOtpVerification = intent.getBooleanExtra("UPDATE_PROFILE", false)
        isCodeSent = intent.getBooleanExtra("EDIT_PHONE", false)
        isPasswordMode = intent.getBooleanExtra("IS_SIGN_UP", false)

        loginType = intent.getStringExtra("PRIMARY_FIELD_VERIFICATION")
        isEmailVerified = intent.getBooleanExtra("IS_SINGLE_CLICK_CHECKOUT", false)

        intent.getStringExtra("PHONE_NUMBER")?.let {
            lastError = it
        }
        isSocialLogin = intent.getBooleanExtra("IS_SOCIAL_LOGIN", false)

        // USER_OBJ replaces userJson entirely; text that is not valid JSON makes the JSONObject
        // constructor throw.
        val json = intent.getStringExtra("USER_OBJ")
        json?.let {
            userJson = JSONObject(it)
        }

        // Checkout users carry their phone in PHONE_NUMBER; it is stored only when it has at least
        // 5 characters.
        if (isEmailVerified && lastError.length >= 5) {
            userJson.put("phone", lastError)
        }

        isLinkFlow = intent.getBooleanExtra("is_login_with_email_otp", false)

        isFirstRun = intent.getBooleanExtra("SHOW_NAME_FIELD", true)

        isFromLoginPage = intent.getBooleanExtra("is_from_login_page", false)

        emailLocked = intent.getBooleanExtra("IS_POST_PAYMENT", false)
        emailId = intent.getStringExtra("EMAIL_ID")
        name = intent.getStringExtra("NAME")

        isFromCustomFields = intent.getBooleanExtra("IS_FROM_CUSTOM_FIELDS", false)
        emailLogin = intent.getBooleanExtra("IS_EMAIL_LOGIN", false)
        isOtpEnabled = intent.getBooleanExtra("IS_VERIFY_EMAIL", false)
        isManualFlow = intent.getBooleanExtra("IS_VERIFY_PHONE", false)

        phoneNumber = intent.getStringExtra("MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW")

        // The address is fixed while the email is being verified in the account flow.
        if (isAccountFlow && isOtpEnabled) {
            binding.edtEmail.isEnabled = false
        }

        // Account flow with a locked email and link login: shows the details form, with a name row
        // only on the first run and the email unless it is missing or "null". The code view is
        // sized but hidden.
        if (isAccountFlow && emailLocked && isLinkFlow) {
            if (isFirstRun) {
                binding.namelyt.visibility = View.VISIBLE
                if (!name.isNullOrEmpty()) {
                    binding.nameInput.setText(name)
                }
            } else {
                binding.namelyt.visibility = View.GONE
            }
            if (!emailId.isNullOrEmpty() && !emailId.equals("null")) {
                binding.edtEmail.setText(emailId)
            }
            binding.goodjobtext.visibility = View.GONE
            binding.titleText.text = applicationLevel.getLocalizedString(StringRes.enter_details, "enter_details")
            binding.subtitletext.visibility = View.GONE
            binding.emailotplyt.visibility = View.VISIBLE
            binding.passwordlyt.visibility = View.GONE
            binding.goodjobtext.visibility = View.GONE
            binding.continuewithoutemailverify.visibility = View.GONE
            binding.otpView.visibility = View.GONE
            binding.otpView.itemCount = otpLength
            binding.otpView.itemWidth = dpToPx(55)
            binding.otpView.itemSpacing = dpToPx(12)
            return
        }
        // Account flow without email codes and with a locked email: the email form for email login
        // outside sign-up, otherwise the phone screen without auto-fill.
        if (isAccountFlow && isOtpEnabled == false && emailLocked) {
            if (isPasswordMode == false && emailLogin) {
                showEmailEntryState()
            } else {
                isAutoFillEnabled = false
                setupPhoneScreen()
            }
            return
        }
        // Account flow without email codes: the first matching case picks the form. For example,
        // with isPasswordMode false and both hasDummyEmail and emailLogin true, the update-email
        // form wins because it is checked first. If nothing matches, setup continues on the
        // general path.
        if (isAccountFlow && isOtpEnabled == false) {
            if (isPasswordMode && isSocialLogin) {
                showDetailsForm()
                return
            } else if (isPasswordMode && isSocialLogin == false) {
                isAutoFillEnabled = true
                setupPhoneScreen()
                return
            } else if (isPasswordMode == false && hasDummyEmail) {
                showUpdateEmailState()
                return
            } else if (isPasswordMode == false && emailLogin) {
                showEmailEntryState()
                return
            } else if (isPasswordMode == false && isSocialLogin == false && isManualFlow == false) {
                isAutoFillEnabled = false
                setupPhoneScreen()
                return
            } else if (isPasswordMode == false && isManualFlow == false) {
                showDetailsForm()
                return
            } else if (isPasswordMode == false && isSocialLogin && isRegistered) {
                showDetailsForm()
                return
            } else if (isCodeSent) {
                isAutoFillEnabled = false
                setupPhoneScreen()
                return
            }
        }

        if (intent.hasExtra("COURSE_WEB_URL")) {
            courseWebUrl = intent.getStringExtra("COURSE_WEB_URL")
        }

        billingRedirectFlag = intent.getStringExtra("IS_CART_READY")

        if (intent.hasExtra("GO_TO_TAB")) {
            goToTab = intent.getStringExtra("GO_TO_TAB")
        }

        if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
            bookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false)
        }

        // The user JSON can switch auto-fill on for phone-OTP logins that are not yet verified.
        if (userJson.has("phoneOTPLoginUnverified")) {
            isAutoFillEnabled = userJson.getBoolean("phoneOTPLoginUnverified")
        }

        // Prefills the phone field. A +91 number sets picker code 91 and drops the "+91" text. Any
        // other number takes the code that getCountryCodeFromNumber returns, with "+" removed, as
        // an integer; a null code makes the non-null assertion throw.
        if (hasPhonePrefill && (isAutoFillEnabled || isEmailVerified)) {
            val phone = userJson.optString("phone", "").toString()
            if (!phone.isNullOrEmpty() && phone.startsWith("+91")) {
                binding.countryCodePicker.setCountryForPhoneCode(91)
                val t = phone.replace("+91", "")
                binding.edtPhoneNumber.setText(t)
            } else if (!phone.isNullOrEmpty()) {
                val countryCode = AppUtils.getCountryCodeFromNumber(this, phone)
                val cod =
                    countryCode!!.replace("+", "")
                binding.countryCodePicker.setCountryForPhoneCode(Integer.parseInt(cod))
                val t = removeCountryCode(phone)
                binding.edtPhoneNumber.setText(t)
            }
        }

        // Phone primary field: hides the form and goes straight to the code screen for userJson's
        // phone, which must be present.
        if (loginType != null && loginType.equals("phone")) {

            binding.goodjobtext.visibility = View.GONE
            binding.subtitletext.visibility = View.GONE
            binding.emailotplyt.visibility = View.GONE
            binding.namelyt.visibility = View.GONE
            binding.passwordlyt.visibility = View.GONE

            val number = userJson.getString("phone").toString()
            showOtpScreen(number)
            return

        } else if (loginType != null && loginType.equals("email")) {
            binding.goodjobtext.visibility = View.GONE
            binding.subtitletext.visibility = View.GONE
            binding.emailotplyt.visibility = View.GONE
            binding.namelyt.visibility = View.GONE
            binding.passwordlyt.visibility = View.GONE

            binding.otpView.itemCount = otpLength
            binding.otpView.itemWidth = dpToPx(55)
            binding.otpView.itemSpacing = dpToPx(12)
            startResendCountdown()

            var email = userJson.getString("email").toString()
            if (email.startsWith(sessionUtility.getOrganisationAlias().toString() + "-")) {
                email = email.replace(sessionUtility.getOrganisationAlias().toString() + "-", "")
            }
            binding.titleText.text = getOtpSentMessage(email)

            binding.otpView.visibility = View.VISIBLE
            binding.otpView.requestFocus()

            binding.otpView.showKeyboard(this)
            return
        } else if (phoneNumber != null) {
            binding.goodjobtext.visibility = View.GONE
            binding.subtitletext.visibility = View.GONE
            binding.emailotplyt.visibility = View.GONE
            binding.namelyt.visibility = View.GONE
            binding.passwordlyt.visibility = View.GONE

            showOtpScreen(phoneNumber!!)
            return
        } else if (isLinkFlow) {
            if (isFirstRun) {
                binding.namelyt.visibility = View.VISIBLE
                if (!name.isNullOrEmpty()) {
                    binding.nameInput.setText(name)
                }
            } else {
                binding.namelyt.visibility = View.GONE
            }
            if (!emailId.isNullOrEmpty() && !emailId.equals("null")) {
                binding.edtEmail.setText(emailId)
            }

            binding.goodjobtext.visibility = View.GONE
            binding.titleText.text = applicationLevel.getLocalizedString(StringRes.enter_details, "enter_details")

            binding.subtitletext.visibility = View.GONE
            binding.emailotplyt.visibility = View.VISIBLE
            binding.passwordlyt.visibility = View.GONE
            binding.goodjobtext.visibility = View.GONE
            binding.continuewithoutemailverify.visibility = View.GONE
            binding.otpView.visibility = View.GONE

            binding.otpView.itemCount = otpLength
            binding.otpView.itemWidth = dpToPx(55)
            binding.otpView.itemSpacing = dpToPx(12)
        } else if (emailLogin) {
            showEmailEntryState()
        } else if (isOtpEnabled == true) {
            binding.namelyt.visibility = View.GONE

            binding.goodjobtext.visibility = View.GONE
            binding.titleText.text = applicationLevel.getLocalizedString(StringRes.verify_email_label, "verify_email_label")

            if (isAccountFlow) {
                binding.subtitletext.text =
                    applicationLevel.getLocalizedString(StringRes.verify_email_remark_4_digit, "verify_email_remark")
            } else {
                binding.subtitletext.text = applicationLevel.getLocalizedString(StringRes.verify_email_remark, "verify_email_remark")
            }


            binding.emailotplyt.visibility = View.VISIBLE
            binding.subtitletext.visibility = View.VISIBLE
            binding.passwordlyt.visibility = View.GONE
            binding.goodjobtext.visibility = View.GONE
            binding.otpView.visibility = View.GONE

            binding.otpView.itemCount = otpLength
            binding.otpView.itemWidth = dpToPx(50)
            binding.otpView.itemSpacing = dpToPx(8)
            binding.edtEmail.hint = applicationLevel.getLocalizedString(StringRes.enter_email_id, "enter_email_id")
            binding.edtEmail.setText(sessionUtility.getEmailWithoutOrgPrefix())

            if (sessionUtility.getResponseFlag("userEmailVerifyCompulsory") == false) {
                binding.continuewithoutemailverify.visibility = View.VISIBLE
            }
        } else {
            showDetailsForm()
        }

        // Outside the link flow, the email hint may name the alternate login; manual phone or
        // email verification hides the back button unless the user came from custom fields.
        if (isLinkFlow == false) {
            if (sessionUtility.getResponseString("alternateLoginSupport").equals("true", ignoreCase = true)) {
                lastPhone = applicationLevel.getLocalizedString(StringRes.email, "email") + "/" + sessionUtility.getResponseString(
                    "altLoginDispName"
                )
                binding.emailotplyt.hint = lastPhone
            }

            if (isFromCustomFields == false && (isManualFlow || isOtpEnabled)) {
                binding.backButton.visibility = View.INVISIBLE
                isVerificationCompulsory = true
                // Optional email verification clears the compulsory flag even though the back
                // button stays hidden.
                if (isOtpEnabled && sessionUtility.getResponseFlag("userEmailVerifyCompulsory") == false) {
                    isVerificationCompulsory = false
                }
            }
            // The account flow always keeps a back button.
            if (isAccountFlow && (isManualFlow || isOtpEnabled)) {
                binding.backButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Listens for the SMS_RETRIEVED broadcast and opens the consent intent it carries through
     * activityLauncher; timeouts are ignored.
     */
    private fun registerSmsListener() {
        smsReceiver.listener = object : SmsBroadcastReceiver.SmsListener {
            override fun onSmsReceived(intent: Intent) {
                smsConsentLauncher().launch(intent)
            }
            override fun onTimeout() {}
        }
        AppUtils.registerReceiverCompat(
            this, smsReceiver, IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"), true
        )
    }

    // Navigation
    override fun onBackPressed() {
        if (isAccountFlow) {
            finish()
            return
        }
        if (!isSessionActive) {
            when {
                isLoginFlow -> AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.loginBackEvent())
                isOtpEnabled -> AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.otpBackEvent())
                isManualFlow -> AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.verifyPhoneBackEvent())
            }
        }
        hideKeyboard(this)
        if (!firstLoad) super.onBackPressed()
    }

    /**
     * The order is fixed: the prefill and account flags and otpLength come first because
     * setupFromIntent reads them, setupFromIntent chooses the form, labels and listeners follow,
     * and consent is requested last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EmailPhoneLoginBinding.inflate(layoutInflater)

        hasPhonePrefill = sessionUtility.getResponseString("primaryFieldPhone").equals("true", true)
        isAccountFlow = sessionUtility.isAccountFlowEnabled() && !isSubmitting
        // Account flow fixes the OTP length at 4. Otherwise it stays 5.
        if (isAccountFlow) otpLength = 4

        setContentView(binding.root)
        setupFromIntent()
        setLabels()
        setupListeners()
        requestSmsConsent()

    }

    /**
     * Stops the countdown so that no tick updates views after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopResendCountdown()
    }

    //Start SMS Receiver
    override fun onStart() {
        super.onStart()
        registerSmsListener()
    }

    //Stop SMS Receiver
    override fun onStop() {
        // Matches the onStart registration; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        super.onStop()
        unregisterReceiver(smsReceiver)
    }

    // Request OTP for email
    fun requestEmailCode(email: String, otpLength: Int? = null) {
        viewModel.dispatch(LoginAction.SendEmailCode(email, otpLength))
    }


    /**
     * Gives the SMS listener the launcher registered at construction.
     */
    fun smsConsentLauncher(): ActivityResultLauncher<Intent> = activityLauncher

    // Extracts a 4-digit OTP from the SMS text
    private fun fillOtpFromMessage(message: String) {
        val matcher = Pattern.compile("(|^)\\d{4}").matcher(message)
        if (matcher.find()) binding.otpView.setText(matcher.group(0))
    }

    /**
     * Formats the number with the country code detected from the number itself.
     */
    private fun formatPhoneNumber(phone: String): String =
        AppUtils.getFormattedPhoneNumber(phone, AppUtils.getCountryCodeFromNumber(this, phone))

    /**
     * Handles a phone check in the account flow with a locked email. Password mode goes home once
     * custom fields are complete, or opens them with the phone. Otherwise: a social login updates
     * the profile; several accounts open the chooser; a unique number requests a login code (or,
     * with auto-fill, refreshes the push token and resets); a non-unique number with a known email
     * requests a code for that email. When unique is null, nothing happens.
     */
    private fun handleVerifyResponse(phone: VerifyEmailPhone) {
        if (isPasswordMode) {
            val hasName = AppUtils.isCustomFieldsComplete(this)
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
            AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.phoneVerifiedEvent())

            if (isSocialLogin) {
                userJson.put("phone", phoneNumber)
                viewModel.dispatch(LoginAction.SubmitProfile(applicationLevel.userId, userJson.toString()))
                return
            }
            val multipleUsers = phone.multipleUsers
            if (multipleUsers != null && multipleUsers.size > 1 && !emailLocked) {
                showComposeList(multipleUsers)
                return
            }

            if (phone.unique != null && phone.unique == true) {
                if (!isAutoFillEnabled) {
                    val otpPhone = phoneNumber
                        ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text)

                    viewModel.dispatch(LoginAction.SubmitOtp("otp", otpPhone.trim()))
                } else {
                    // The push token is refreshed on an IO coroutine so the network call stays off
                    // the main thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                    }
                    viewModel.dispatch(LoginAction.Reset)
                }
            } else if (phone.unique != null && emailLocked && !emailId.isNullOrEmpty()) {

                val otpPhone = phoneNumber
                    ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text.toString())

                viewModel.dispatch(
                    LoginAction.SubmitOtp(
                        method = "otp",
                        phone = otpPhone.trim(),
                        email = emailId
                    )
                )
            }
        }
    }

    // Shows an expired session on the login screen, any other error in place
    private fun handleErrorMessage(message: String) {
        // The match is exact, so any other wording is shown in place.
        if (message == "Session expired, please login again") navigateToLogin(message)
        else showError(this, message)
    }

    // Checks that the entered OTP is long enough for the given method
    private fun validateOtp(method: String): Boolean {
        if (binding.otpView.text.toString().isEmpty()) {
            showLongToast(applicationLevel.getLocalizedString(StringRes.please_enter_otp, "please_enter_otp"))

            return false
        }
        if (method == "phone") {
            if (binding.otpView.text.toString().length < 4){
                showLongToast(applicationLevel.getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
                return false
            }

        }
        if (method == "email") {
            if (binding.otpView.text.toString().length < 5){
                showLongToast(applicationLevel.getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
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
        userJson.put("email", email)
        viewModel.dispatch(LoginAction.VerifyOtp(email, code))
    }

    // Show Keyboard
    private fun showKeyboardFor(view: View) {
        if (view.requestFocus()) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    // Navigation
    private fun navigateToHome() {
        val homeIntent = Intent(this, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("GO_TO_TAB", "LIBRARY")
        finish()
        startActivity(homeIntent)
    }

    // Login
    private fun navigateToLogin(message: String) {
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra("message", message)
        )
        finishAffinity()
    }

    // Details form
    private fun showDetailsForm() {
        binding.phoneContainer.visibility = View.GONE
        binding.namelyt.visibility = View.GONE
        binding.emailotplyt.visibility = View.GONE
        binding.detailsContainer.visibility = View.VISIBLE
        binding.otpView.visibility = View.GONE
        if (sessionUtility.getCountryCode() == "IN") {
            binding.countryPickerContainer.visibility = View.GONE
        } else {
            binding.countryPickerContainer.visibility = View.VISIBLE
        }
        binding.titleText.text = applicationLevel.getLocalizedString(StringRes.enter_details, "enter_details")
    }

    // Show Otp Screen
    private fun showOtpScreen(phone: String) {
        startResendCountdown()
        binding.titleText.text = applicationLevel.getLocalizedString(StringRes.otp_sent_to, "otp_sent_to", "\n"+ phone.trim())
        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.otpSent())
        binding.phoneContainer.visibility = View.GONE
        binding.otpView.visibility = View.VISIBLE
    }

    // Show OTP for Phone
    private fun showOtpForPhone() {
        binding.phoneContainer.visibility = View.GONE
        binding.namelyt.visibility = View.GONE
        binding.detailsContainer.visibility = View.GONE
        binding.resendContainer.visibility = View.GONE
        binding.countryPickerContainer.visibility = View.GONE
        showOtpScreen(phoneNumber ?: userJson.optString("phone", "").toString())
    }

    // Phone Screen
    private fun setupPhoneScreen() {
        if (isManualFlow) {
            binding.titleText.text = applicationLevel.getLocalizedString(StringRes.verify_phone_label, "verify_phone_label")
        } else {
            binding.titleText.text = applicationLevel.getLocalizedString(StringRes.enter_phone_number, "enter_phone_number")
        }

        binding.otpView.visibility = View.GONE
        binding.namelyt.visibility = View.GONE
        binding.resendContainer.visibility = View.GONE
        binding.detailsContainer.visibility = View.GONE
        binding.countryPickerContainer.visibility = View.GONE
        binding.phoneContainer.visibility = View.VISIBLE

        // With a locked email in the link account flow, the email field is hidden so only the
        // phone is asked for.
        if (isLinkFlow && emailLocked && isAccountFlow) {
            binding.emailotplyt.visibility = View.GONE
            binding.detailsContainer.visibility = View.GONE
        }
        val rawPhone = intent.getStringExtra("PHONE_NUMBER") ?: phoneNumber
        val cleanPhone = rawPhone?.replace("+91", "")
        if (!cleanPhone.isNullOrEmpty() && !isEmailVerified) {
            binding.edtPhoneNumber.setText(cleanPhone)
        }

        intent.getStringExtra("CCP")?.let {
            binding.countryCodePicker.setDefaultCountryUsingNameCodeAndApply(it)
        }
    }

    // Account flow: the OTP view takes the account flow's code length.
    private fun setupAccountFlow() {
        binding.otpView.itemCount = otpLength
        binding.otpView.itemWidth = dpToPx(55)
        binding.otpView.itemSpacing = dpToPx(12)
    }

    // Dummy email: only the email field is asked for, to replace the placeholder address.
    private fun showUpdateEmailState() {
        binding.goodjobtext.visibility = View.GONE
        binding.subtitletext.visibility = View.GONE
        binding.namelyt.visibility = View.GONE
        binding.passwordlyt.visibility = View.GONE
        binding.phoneContainer.visibility = View.GONE
        binding.otpView.visibility = View.GONE
        binding.emailotplyt.visibility = View.VISIBLE
        binding.edtEmail.isEnabled = true
        binding.titleText.text = applicationLevel.getLocalizedString(StringRes.enter_email, "enter_email")
    }

    // The number without its dialling code, e.g. "+447700900123" gives "7700900123".
    private fun removeCountryCode(phone: String): String =
        phone.removePrefix(AppUtils.getCountryCodeFromNumber(this, phone) ?: "")

    // Takes the typed number when none is known yet; true when there is a number and the typed OTP
    // is long enough for the given method.
    private fun normalizePhone(method: String): Boolean {
        // phoneNumber stays filled even when the code check then fails, so later submits reuse it.
        if (phoneNumber.isNullOrEmpty()) {
            phoneNumber = binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text.toString().trim()
        }
        return !phoneNumber.isNullOrEmpty() && validateOtp(method)
    }

    // Account flow: the code was sent to the email, so the OTP entry is shown for it.
    private fun navigateToEmailVerification() {
        isOtpEnabled = true
        binding.phoneContainer.visibility = View.GONE
        binding.passwordlyt.visibility = View.GONE
        binding.otpView.setText("")
        binding.otpView.visibility = View.VISIBLE
        binding.titleText.text = getOtpSentMessage(binding.edtEmail.text.toString().trim())
        startResendCountdown()
    }

    // Locked account: logs in with the email and the typed password instead of an OTP.
    private fun loginWithPassword(phone: String, email: String) {
        // Overwrites userJson's email and password before the login reads them.
        userJson.put("email", email)
        userJson.put("password", binding.edtPassword.text.toString().trim())
        sendPasswordLogin(phone)
    }

    // An account chosen among those sharing the phone: logs in with the phone and that email.
    private fun applyNewEmail(phone: String, email: String) {
        // Restores the form that the chooser hid.
        binding.composeView.visibility = View.GONE
        binding.formContainer.visibility = View.VISIBLE
        userJson.put("email", email)
        viewModel.dispatch(LoginAction.SubmitOtp("otp", phone, email))
    }

    /**
     * Handles every non-null slice of the state in one call, in the order written. Loading shows
     * the progress bar, and success and error hide it. A return inside any handler leaves
     * renderState, so the slices after it are not handled in that call.
     */
    override fun renderState(viewState: LoginState) {
        // -------- Login Result --------
        viewState.loginResult?.let { result ->
            when (result) {
                is AuthState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is AuthState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // Saves the token and the raw user JSON; the account flow also saves the
                    // email. finish() here only marks the screen as finishing, and the rest of the
                    // handler still runs.
                    val loginData = Gson().fromJson(result.data, UserModel::class.java)
                    if (loginData != null) {
                        sessionUtility.loginToken = loginData.loginToken
                        if (isAccountFlow) {
                            sessionUtility.email2 = loginData.email
                        }
                        sessionUtility.userJson = result.data
                        if (emailLogin) {
                            AnalyticsHelper.trackLogin("email")
                        }
                        if (isLoginFlow) {
                            AnalyticsHelper.trackLogin("phone_num")
                        }
                        finish()

                        // Segment Analytics
                        if (sessionUtility.isLoggedIn) {
                            Analytics.with(this).identify(
                                applicationLevel.userId,
                                Traits().putEmail(sessionUtility.emailWithoutOrgPrefix)
                                    .putName(sessionUtility.getUserJsonString("fname"))
                                    .putPhone(sessionUtility.getUserJsonString("phone"))
                                    .putCreatedAt(AppUtils.formatDate(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa")),
                                null
                            )
                            Analytics.with(this).track(
                                "user_sign_in",
                                Properties().putValue("userId", applicationLevel.userId)
                                    .putValue("createdAt", AppUtils.formatDate(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa"))
                                    .putValue("deviceCategory", sessionUtility.getPrefString("device_category"))
                                    .putValue("deviceType", "Android")
                            )
                        }

                        // Download path handling
                        val register = sessionUtility.getDownloadPath("")
                        // With no stored download path, the default folder gets its hidden
                        // ".Download" name ("/x/Download" becomes "/x/.Download"); a folder
                        // already there for this user is deleted and the base path reset. The
                        // default directory must exist, because the non-null assertion throws
                        // otherwise.
                        if (register.isEmpty()) {
                            var downloadPath = DownloadPaths.getDownloadDirectory(this)!!
                            if (!downloadPath.endsWith(".Download")) {
                                downloadPath = downloadPath.replace("Download", ".Download")
                            }
                            val userBooksPath = "$downloadPath/${applicationLevel.userId}"
                            val userBooksFolder = File(userBooksPath)
                            if (userBooksFolder.exists()) {
                                if (AppUtils.deleteDirectory(userBooksFolder)) {
                                    sessionUtility.setDownloadedBooksBasePath(downloadPath, "")
                                    sessionUtility.setNewDownloadPath()
                                }
                            }
                        } else {
                            // With a stored path, the user folder is the path ending in the user
                            // id; it is deleted when it is larger than the allowed download size.
                            val bookSize = DownloadPaths.getMaxDownloadSize(sessionUtility)
                            var userBooksPath = sessionUtility.getDownloadPath("")
                            if (!userBooksPath.endsWith(applicationLevel.userId)) {
                                userBooksPath = sessionUtility.getDownloadPath("") + '/' + applicationLevel.userId
                            }
                            val userBooksFolder = File(userBooksPath)
                            if (userBooksFolder.exists()) {
                                if (AppUtils.getFolderSize(userBooksFolder) > bookSize) {
                                    AppUtils.deleteDirectory(userBooksFolder)
                                }
                            }
                        }
                        // The device keeps only the downloaded books that the server lists for it
                        JSONObject(result.data).optJSONArray("downloadedBooks")?.let { sessionUtility.setDownloadedBooksIdCount(it.toString()) }
                        // Syncs the device's downloads against the list stored above for this
                        // user.
                        sessionUtility.syncDownloadedBooks(this, applicationLevel.userId)

                        // Navigation logic
                        if (isLinkFlow && !isFromLoginPage && emailLocked) {
                            val intent3 = Intent(this, HomeActivity::class.java)
                            intent3.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent3.putExtra("IS_FROM_LOGIN_REGISTER", true)
                            if (goToTab.isNullOrEmpty().not()) {
                                intent3.putExtra("GO_TO_TAB", goToTab)
                            } else if (sessionUtility.isStoreAvailable) {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
                            } else if (sessionUtility.isPublisherStore) {
                                intent3.putExtra("GO_TO_TAB", "STORE")
                            } else {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
                            }
                            sessionUtility.postCheckoutUserJson = null
                            sessionUtility.postCheckoutBundle = null
                            startActivity(intent3)
                            finish()
                        } else if (isLinkFlow && !isFromLoginPage) {
                            val isOrderFlow = intent.hasExtra("ORDER_ID")
                            val intent2 = Intent(this, LiveSessionsLandingPageActivity::class.java)
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent2.putExtra("ITEM_ID", intent.getStringExtra("sourceId"))
                            if (isOrderFlow) {
                                intent2.putExtra("show_bottom_sheet", true)
                                intent2.putExtra("ORDER_ID", intent.getStringExtra("ORDER_ID"))
                            } else {
                                intent2.putExtra("trigger_registration", true)
                            }
                            startActivity(intent2)
                            finish()
                        } else if (courseWebUrl != null) {
                            val intent6 = AppUtils.getCourseIntent(this)
                            intent6.putExtra("COURSE_WEB_URL", courseWebUrl)
                            startActivity(intent6)
                        } else if (billingRedirectFlag == "true") {
                            startActivity(Intent(this, BillingDetailsActivity::class.java))
                            finish()
                        } else if (bookEntityFlag) {
                            finish()
                        } else {
                            val intent3 = Intent(this, HomeActivity::class.java)
                            intent3.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent3.putExtra("IS_FROM_LOGIN_REGISTER", true)
                            // The order-details tab needs the original extras; the non-null
                            // assertion throws when the launch intent has none.
                            if (goToTab == "ORDER_DETAILS") {
                                intent3.putExtras(intent.extras!!)
                            }
                            if (goToTab.isNullOrEmpty().not()) {
                                intent3.putExtra("GO_TO_TAB", goToTab)
                            } else if (sessionUtility.isStoreAvailable) {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
                            } else if (sessionUtility.isPublisherStore) {
                                intent3.putExtra("GO_TO_TAB", "STORE")
                            } else {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
                            }
                            sessionUtility.setLoggedIn(true)
                            startActivity(intent3)
                            finish()
                        }
                    }
                }
                is AuthState.Error -> binding.progressLayout.progressBar.visibility = View.GONE
            }
        }

        // -------- Login Response --------
        viewState.loginResponse?.let { result ->
            when (result) {
                is ResultState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is ResultState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // Stores the user in the app state, then saves the login details for the
                    // method used. A Google login also keeps its downloaded courses; email login
                    // with a known phone, outside sign-up, saves the typed password and takes the
                    // loginToken as phoneNumber; every other case is saved as an OTP login. The
                    // push token is then refreshed and Proceed dispatched.
                    val responseModel = Gson().fromJson(result.data, LoginModel::class.java)
                    if(responseModel != null) {
                        applicationLevel.userId = responseModel.userId
                        applicationLevel.userName = responseModel.userName
                        applicationLevel.setGroupId(responseModel.groupId)
                        applicationLevel.setPhone(responseModel.userPhone)
                        applicationLevel.setAvatarUrl(responseModel.avatarUrl)
                        AnalyticsHelper.resetSession()

                        if (isSocialLogin) {
                            sessionUtility.userRegistrationMode = "google"
                            sessionUtility.saveLoginDetailsWithGroup(responseModel.email, "google", responseModel.loginToken, "", responseModel.userName, responseModel.groupId)
                            sessionUtility.email2 = responseModel.email

                            val downloadedCourses = JSONObject(result.data)
                            if (downloadedCourses.has("downloadedCourses")) {
                                sessionUtility.setDownloadedCoursesIdCount(downloadedCourses.getJSONArray("downloadedCourses").toString())
                            }

                        } else {
                            if (!isPasswordMode && phoneNumber.isNullOrEmpty().not() && emailLogin) {
                                sessionUtility.email2 = responseModel.email
                                phoneNumber = responseModel.loginToken
                                sessionUtility.saveLoginDetails(
                                    responseModel.email,
                                    binding.edtPassword.text.toString(),
                                    responseModel.loginToken,
                                    "",
                                    responseModel.userName,
                                    responseModel.groupId
                                )
                            } else {
                                sessionUtility.saveLoginDetailsWithGroup(
                                    responseModel.email,
                                    "otp",
                                    responseModel.userPhone,
                                    "",
                                    responseModel.userId,
                                    responseModel.authToken
                                )
                            }
                        }

                        CoroutineScope(Dispatchers.IO).launch {
                            AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                        }
                        viewModel.dispatch(LoginAction.Proceed)
                    }
                }
                is ResultState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val error = result.error
                    // A 403 with body code 100 and type "emailOtp" or "google" means the account
                    // uses that method, so the login screen opens suggesting it, with the original
                    // extras; other errors go to handleErrorMessage.
                    if (error.code == 403 && error.errorBody != null && error.errorBody?.code == 100 &&
                        (error.errorBody?.type == "emailOtp" || error.errorBody?.type == "google")
                    ) {
                        val loginIntent = Intent(this, LoginActivity::class.java)
                        loginIntent.putExtras(intent.extras ?: Bundle())
                        loginIntent.putExtra("is_suggest_login", true)
                        loginIntent.putExtra("suggest_type", error.errorBody?.type)
                        startActivity(loginIntent)
                        showShortToast(error.errorBody?.message)
                        finish()
                    } else {
                        handleErrorMessage(error.message.toString())
                    }
                }
            }
        }

        // -------- Sign-up Result --------
        viewState.signUpResult?.let { result ->
            when (result) {
                is AuthState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is AuthState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // Saves the token and the user JSON. A placeholder email leaves the user
                    // logged out and flags it for replacement; an existing account also needs its
                    // sign-up fields. Only users whose session country is "IN" then move to
                    // create-account with the phone; others stay here.
                    val userData = Gson().fromJson(result.data, UserModel::class.java)
                    if (userData != null) {
                        sessionUtility.loginToken = userData.loginToken
                        sessionUtility.userJson = result.data
                        AnalyticsHelper.resetSession()
                        sessionUtility.email2 = userData.email
                        if (userData.dummyEmail == true) {
                            sessionUtility.setLoggedIn(false)
                            sessionUtility.setIsDummyEmail(true)
                            hasDummyEmail = true
                            if (userData.signUp == false) {
                                isRegistered = true
                                sessionUtility.setSignupFieldRequired(true)
                            }
                            if (userJson == null) {
                                userJson = JSONObject()
                            }
                            userJson!!.put("fname", userData.fname)
                            if (sessionUtility.userCountryCode == "IN") {
                                val newIntent = Intent(this, CreateNewAccountActivity::class.java)
                                startActivity(
                                    newIntent.putExtras(intent.extras ?: Bundle())
                                        .putExtra("PHONE_NUMBER", phoneNumber)
                                        .putExtra("UPDATE_PROFILE", true)
                                        .putExtra("USER_OBJ", userJson.toString())
                                )
                            }
                            return
                        }
                        // An existing account whose country does not allow direct sign-up must
                        // complete the account form; "IN" users also pass the phone.
                        if (userData.signUp == false && !AppUtils.isDirectSignupAllowed(this, sessionUtility.userCountryCode)) {
                            isRegistered = true
                            sessionUtility.setSignupFieldRequired(true)
                            sessionUtility.setLoggedIn(false)
                            if (userJson == null) {
                                userJson = JSONObject()
                            }
                            userJson!!.put("fname", userData.fname)
                            if (sessionUtility.userCountryCode == "IN") {
                                val newIntent = Intent(this, CreateNewAccountActivity::class.java)
                                startActivity(
                                    newIntent.putExtras(intent.extras ?: Bundle())
                                        .putExtra("PHONE_NUMBER", phoneNumber)
                                        .putExtra("UPDATE_PROFILE", true)
                                        .putExtra("USER_OBJ", userJson.toString())
                                )
                            } else {
                                val newIntent = Intent(this, CreateNewAccountActivity::class.java)
                                startActivity(
                                    newIntent.putExtras(intent.extras ?: Bundle())
                                        .putExtra("UPDATE_PROFILE", true)
                                        .putExtra("USER_OBJ", userJson.toString())
                                )
                            }
                            return
                        }
                        // The account flow with trigger_registration opens the live session page
                        // (an order page when ORDER_ID is present); everything else goes home with
                        // the chosen tab.
                        if (isAccountFlow && isDestroyed) {
                            sessionUtility.setLoggedIn(true)
                            val isOrderFlow = intent.hasExtra("ORDER_ID")
                            val intent2 = Intent(this, LiveSessionsLandingPageActivity::class.java)
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent2.putExtra("ITEM_ID", intent.getStringExtra("sourceId"))
                            if (isOrderFlow) {
                                intent2.putExtra("show_bottom_sheet", true)
                                intent2.putExtra("ORDER_ID", intent.getStringExtra("ORDER_ID"))
                            } else {
                                intent2.putExtra("trigger_registration", true)
                            }
                            startActivity(intent2)
                            finish()
                        } else {
                            val intent3 = Intent(this, HomeActivity::class.java)
                            intent3.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent3.putExtra("IS_FROM_LOGIN_REGISTER", true)
                            sessionUtility.setLoggedIn(true)
                            if (goToTab.isNullOrEmpty().not()) {
                                intent3.putExtra("GO_TO_TAB", goToTab)
                            } else if (sessionUtility.isStoreAvailable) {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
                            } else if (sessionUtility.isPublisherStore) {
                                intent3.putExtra("GO_TO_TAB", "STORE")
                            } else {
                                intent3.putExtra("GO_TO_TAB", AppUtils.getDefaultTab(this))
                            }
                            sessionUtility.postCheckoutUserJson = null
                            sessionUtility.postCheckoutBundle = null
                            startActivity(intent3)
                            finish()
                        }
                    }
                }
                is AuthState.Error -> binding.progressLayout.progressBar.visibility = View.GONE
            }
        }

        // -------- Login Model State --------
        viewState.loginModelState?.let { result ->
            when (result) {
                is ResultState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is ResultState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // Email-password login: saves the details with the typed password. A new user
                    // in "IN" is kept logged out and switched to the phone form to verify a
                    // number, with the flags set so the later checks finish the flow; everyone
                    // else proceeds.
                    val loginData = Gson().fromJson(result.data, LoginModel::class.java)
                    if (loginData != null) {
                        applicationLevel.userId= loginData.userId
                        applicationLevel.userName = loginData.userName
                        applicationLevel.setGroupId(loginData.groupId)
                        applicationLevel.setPhone(loginData.userPhone)
                        applicationLevel.setAvatarUrl(loginData.avatarUrl)
                        AnalyticsHelper.resetSession()
                        sessionUtility.email2 = loginData.email
                        sessionUtility.saveLoginDetails(loginData.email, binding.edtPassword.text.toString(), loginData.userPhone, "", loginData.userId, loginData.authToken)

                        if (loginData.isNewUser == true && sessionUtility.userCountryCode == "IN") {
                            isOtpVerification = true
                            phoneNumber = loginData.loginToken
                            setupPhoneScreen()
                            emailLogin = true
                            isFirstRnFlag = true
                            sessionUtility.setLoggedIn(false)
                        } else {
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Proceed)
                        }
                    }
                }
                is ResultState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val error = result.error
                    // Here the 403 suggestion is only shown as a toast, without leaving the
                    // screen.
                    if (error.code == 403 && error.errorBody != null && error.errorBody?.code == 100 &&
                        (error.errorBody?.type == "emailOtp" || error.errorBody?.type == "google")
                    ) {
                        showShortToast(error.errorBody?.message)
                    } else {
                        handleErrorMessage(error.message.toString())
                    }
                }
            }
        }

        // -------- Google Login Result --------
        viewState.googleLoginResult?.let { result ->
            when (result) {
                is ResultState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is ResultState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // Google login: with auto-fill the details are saved as Google and downloaded
                    // courses are kept. Otherwise phone-based flows are saved as OTP logins and
                    // the rest with the typed password. A new user then has to add a phone on the
                    // phone form; known users refresh the push token and dispatch Resend.
                    val responseModel = Gson().fromJson(result.data, LoginModel::class.java)
                    if (responseModel != null) {
                        applicationLevel.userId = responseModel.userId
                        applicationLevel.userName = responseModel.userName
                        applicationLevel.setGroupId(responseModel.groupId)
                        applicationLevel.setPhone(responseModel.userPhone)
                        applicationLevel.setAvatarUrl(responseModel.avatarUrl)
                        AnalyticsHelper.resetSession()

                        if (isAutoFillEnabled && isSocialLogin) {
                            sessionUtility.userRegistrationMode = "google"
                            sessionUtility.saveLoginDetailsWithGroup(responseModel.email, "google", responseModel.loginToken, "", responseModel.userName, responseModel.groupId)
                            sessionUtility.email2 = responseModel.email

                            val downloadedCourses = JSONObject(result.data)
                            if (downloadedCourses.has("downloadedCourses")) {
                                sessionUtility.setDownloadedCoursesIdCount(downloadedCourses.getJSONArray("downloadedCourses").toString())
                            }

                        } else {
                            sessionUtility.email2 = responseModel.email
                            if (isManualFlow || isLoginFlow || phoneNumber.isNullOrEmpty().not()) {
                                sessionUtility.saveLoginDetailsWithGroup(
                                    responseModel.email,
                                    "otp",
                                    responseModel.loginToken,
                                    "",
                                    responseModel.userName,
                                    responseModel.groupId
                                )
                            } else {
                                sessionUtility.saveLoginDetails(
                                    responseModel.email,
                                    binding.edtPassword.text.toString(),
                                    responseModel.loginToken,
                                    "",
                                    responseModel.userName,
                                    responseModel.groupId
                                )
                            }
                        }


                        if (responseModel.isNewUser != null && responseModel.isNewUser == true) {
                            setupPhoneScreen()
                            emailLogin = true
                            isFirstRnFlag = true
                            sessionUtility.setLoggedIn(false)
                        } else {
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Resend)
                        }
                    }
                }
                is ResultState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    val error = result.error
                    if (error.code == 403 && error.errorBody != null && error.errorBody?.code == 100 &&
                        (error.errorBody?.type == "emailOtp" || error.errorBody?.type == "google")
                    ) {
                        val loginIntent = Intent(this, LoginActivity::class.java)
                        loginIntent.putExtras(intent.extras ?: Bundle())
                        loginIntent.putExtra("is_suggest_login", true)
                        loginIntent.putExtra("suggest_type", error.errorBody?.type)
                        startActivity(loginIntent)
                        showShortToast(error.errorBody?.message)
                        finish()
                    } else {
                        handleErrorMessage(error.message.toString())
                    }
                }
            }
        }

        viewState.resetPasswordState?.let { resetState ->
            when (resetState) {
                is ResetPasswordState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE

                is ResetPasswordState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    Log.d(logTag, "renderViewState: ${resetState.data}")

                    // An empty server message is replaced by the localized success text that names
                    // the typed email.
                    if (resetState.data?.message.isNullOrEmpty()) {
                        resetState.data?.message = applicationLevel.getLocalizedString(
                            StringRes.reset_password_success_msg,
                            "reset_password_success_msg",
                            binding.edtEmail.text.toString().trim()
                        )
                    }

                    // A finishing activity cannot show a dialog, so the message falls back to a
                    // toast.
                    if (!this@EmailPhoneLoginActivity.isFinishing) {
                        showAlertDialog(
                            this@EmailPhoneLoginActivity,
                            applicationLevel.getLocalizedString(
                                StringRes.reset_password,
                                "reset_password"
                            ),
                            resetState.data?.message
                        )
                    } else {
                        showLongToast(resetState.data?.message)
                    }
                }

                is ResetPasswordState.Error -> {
                    Log.d(logTag, "renderViewState: ${resetState.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    handleErrorMessage(resetState.error?.message.toString())
                }
            }
        }


        // -------- Phone Verification --------
        viewState.verifyState?.let {
            when (it) {
                is VerifyState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // Saves the verified email, then routes. A locked-email account flow with
                    // sign-up fields pending goes to create-account for "IN" and to custom fields
                    // elsewhere. Otherwise the branches below are tried in order: placeholder
                    // email or social sign-up, account social, account manual or email
                    // verification, and first-run or locked completion all proceed. The final else
                    // returns a verified phone to the caller.
                    sessionUtility.email2 = userJson!!.optString("email")
                    if (isAccountFlow && emailLocked && needsPermissionPrompt() && sessionUtility.userCountryCode == "IN") {
                        val intent = Intent(this, CreateNewAccountActivity::class.java)
                        startActivity(
                            intent.putExtras(this.intent.extras ?: Bundle())
                                .putExtra("PHONE_NUMBER", phoneNumber)
                        )
                    } else if (needsPermissionPrompt() && isAccountFlow && emailLocked) {
                        userJson!!.put("phone", phoneNumber)
                        val newIntent = Intent(this, CustomFieldsActivity::class.java)
                        startActivity(
                            newIntent.putExtras(intent.extras ?: Bundle())
                                .putExtras(intent)
                                .putExtra("USER_OBJ", userJson.toString())
                                .putExtra("SIGN_UP_FIELD_REQUIRED", isRegistered)
                        )
                    } else {
                        // Countries that allow direct sign-up drop the sign-up field requirement
                        // before proceeding.
                        if (isRegistered && AppUtils.isDirectSignupAllowed(this, sessionUtility.userCountryCode)) {
                            sessionUtility.setSignupFieldRequired(false)
                        }
                        if (hasDummyEmail || (isRegistered && isSocialLogin)) {
                            viewModel.dispatch(LoginAction.Proceed)
                            hideKeyboard(this)
                        } else if (isAccountFlow && isSocialLogin) {
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Proceed)
                            hideKeyboard(this)
                        } else if (isAccountFlow && (isManualFlow || isOtpEnabled) && !emailLocked) {
                            sessionUtility.setLoggedIn(true)
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Resend)
                            hideKeyboard(this)
                        } else if ((isAutoFillEnabled && isFirstRnFlag && (!isPasswordMode || isEmailVerified || isSocialLogin)) ||
                            (isAccountFlow && emailLocked && isOtpVerification)
                        ) {
                            sessionUtility.setLoggedIn(true)
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Proceed)
                            hideKeyboard(this)
                        } else {
                            // Marks the phone verified in the stored user, saves the typed number
                            // and returns RESULT_OK with IS_VERIFY_PHONE so the caller knows
                            // verification finished.
                            sessionUtility.putUserJsonBoolean("phoneVerified", true)
                            sessionUtility.putUserJsonString(
                                "phone",
                                binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text.toString().trim()
                            )
                            showLongToast(
                                applicationLevel.getLocalizedString(
                                    StringRes.phone_verified_successfully,
                                    "phone_verified_successfully"
                                )
                            )
                            hideKeyboard(this)
                            setResult(RESULT_OK, Intent().putExtra("IS_VERIFY_PHONE", true))
                            finish()
                        }
                    }
                }
                is VerifyState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    handleErrorMessage(it.error?.message.toString())
                }
            }
        }

        // -------- OTP Send State --------
        viewState.otpSendState?.let {
            when (it) {
                is OtpSendState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is OtpSendState.Success -> {
                    // Code sent: the account flow switches to email-code entry. Otherwise the form
                    // is hidden and the code screen names lastError, else the known or typed
                    // number, else userJson's phone; any code returned by the server is stored in
                    // userJson.
                    val phone1 = phoneNumber ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text)
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.data.success == true) {
                        if (isAccountFlow) {
                            navigateToEmailVerification()
                        } else {
                            binding.progressLayout.progressBar.visibility = View.GONE
                            binding.loginOptionsLayout.visibility = View.GONE
                            binding.phoneContainer.visibility = View.GONE
                            binding.emailotplyt.visibility = View.GONE
                            binding.passwordlyt.visibility = View.GONE
                            binding.alternateLoginLayout.visibility = View.GONE

                            when {
                                !lastError.isNullOrEmpty() -> showOtpScreen(lastError!!)
                                !phone1.isNullOrEmpty() -> showOtpScreen(phone1)
                                else -> showOtpScreen(userJson!!.getString("phone").toString())
                            }
                            userJson!!.put("otp", it.data.otp)
                        }
                    } else {
                        showLongToast(it.data.message)
                    }
                }
                is OtpSendState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // A 408 timeout logs a network event and shows its message; the return ends
                    // renderState at this point.
                    if (it.error.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.networkError())
                        showLongToast(it.error?.message)
                        return
                    } else {
                        handleErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- OTP Request State --------
        viewState.otpRequestState?.let {
            when (it) {
                is OtpRequestState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is OtpRequestState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // The known number wins over the typed one in the toast and message.
                    var phone1 = phoneNumber ?: (binding.countryCodePicker.selectedCountryCodeWithPlus + binding.edtPhoneNumber.text)
                    if (phoneNumber.isNullOrEmpty().not()) phone1 = phoneNumber!!
                    if (resendRequested && it.data.success == true) {
                        showLongToast(
                            "${
                                applicationLevel.getLocalizedString(
                                    StringRes.otp_sent_successfully_to,
                                    "otp_sent_successfully_to"
                                )
                            } $phone1"
                        )
                    }
                    // On failure any server message is shown and renderState ends here; on success
                    // the countdown restarts and the code field appears.
                    if (it.data.success == false) {
                        if (it.data.message.isNullOrEmpty().not()) showLongToast(it.data.message)
                        return
                    } else {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.otpSent())
                        startResendCountdown()
                        binding.tvOtpMessage.text = "${
                            applicationLevel.getLocalizedString(
                                StringRes.otp_sent_to,
                                "otp_sent_to",
                               "\n" + phone1.trim()
                            )
                        }"
                        binding.loginOptionsLayout.visibility = View.GONE
                        // The locked link flow resets the field to otpLength boxes and sets
                        // isOtpVerification, so the next submit in actionSubmit finishes sign-up.
                        if (emailLocked && isLinkFlow) {
                            binding.otpView.setText("")
                            binding.otpView.setItemCount(otpLength)
                            isOtpVerification = true
                        }
                        binding.otpView.visibility = View.VISIBLE
                        hideKeyboardForView(this, binding.edtPhoneNumber)
                    }
                }
                is OtpRequestState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.networkError())
                        showLongToast(it.error?.message)
                        return
                    } else {
                        handleErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- Phone Verify State --------
        viewState.phoneVerifyState?.let {
            when (it) {
                is PhoneVerifyState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is PhoneVerifyState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // Phone check result: a locked-email account flow goes to
                    // handleVerifyResponse, and a password phone sign-up goes to create-account.
                    // Other password sign-ups log in with the token or fill custom fields. Other
                    // flows update the profile for social or verification users, open the chooser
                    // for several accounts, or, for a unique number, request a login code, update
                    // the profile in the manual flow, or proceed after a first run.
                    if (isAccountFlow && emailLocked) {
                        handleVerifyResponse(it.data)
                    } else if (isPasswordMode && !isSocialLogin && loginType == "phone") {
                        val intent = Intent(this, CreateNewAccountActivity::class.java)
                        startActivity(
                            intent.putExtras(this.intent.extras ?: Bundle())
                                .putExtra("PHONE_NUMBER", phoneNumber)
                        )
                    } else {
                        if (isPasswordMode) {
                            if (AppUtils.isDirectSignupAllowed(this, sessionUtility.userCountryCode)) {
                                userJson!!.put("phone", phoneNumber)
                                viewModel.dispatch(
                                    LoginAction.LoginWithToken(
                                       AppPreferences.addSignupParams(userJson!!, intent).toString()
                                    )
                                )
                            } else {
                                userJson!!.put("phone", phoneNumber)
                                val newIntent = Intent(this, CustomFieldsActivity::class.java)
                                startActivity(
                                    newIntent.putExtras(intent.extras ?: Bundle())
                                        .putExtras(intent)
                                        .putExtra("USER_OBJ", userJson.toString())
                                )
                            }
                        } else {
                            AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.phoneVerifyShown())
                            if (isSocialLogin || isOtpVerification) {
                                userJson!!.put("phone", phoneNumber)
                                viewModel.dispatch(
                                    LoginAction.SubmitProfile(
                                        applicationLevel.userId,
                                        userJson.toString()
                                    )
                                )
                                return
                            }
                            // The manual flow never shows the chooser, even for a shared number.
                            if (it.data.multipleUsers != null && it.data.multipleUsers!!.size > 1 && !isManualFlow) {
                                showComposeList(it.data.multipleUsers!!)
                                return
                            }
                            if (it.data.unique == true) {
                                if (!isFirstRnFlag && !isManualFlow) {
                                    val phone = phoneNumber
                                        ?: (binding.countryCodePicker.getSelectedCountryCodeWithPlus() + binding.edtPhoneNumber.getText())
                                    viewModel.dispatch(
                                        LoginAction.SubmitOtp(
                                            "otp",
                                            phone.trim()
                                        )
                                    )
                                } else if (!isFirstRnFlag && isManualFlow) {
                                    userJson!!.put("phone", phoneNumber)
                                    viewModel.dispatch(
                                        LoginAction.SubmitProfile(
                                            applicationLevel.userId,
                                            userJson.toString()
                                        )
                                    )
                                    return
                                } else {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                                    }
                                    viewModel.dispatch(LoginAction.Resend)
                                }
                                return
                            }
                        }
                    }
                }
                is PhoneVerifyState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.networkError())
                        showLongToast(it.error?.message)
                        return
                    } else {
                        handleErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- Phone Verify Result --------
        viewState.phoneVerifyResult?.let {
            when (it) {
                is PhoneVerifyState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is PhoneVerifyState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.phoneVerifyShown())
                    // Phone check for login: several accounts open the chooser; a unique number
                    // requests a login code, or proceeds after a first run.
                    if (it.data.multipleUsers != null && it.data.multipleUsers!!.size > 1) {
                        showComposeList(it.data.multipleUsers!!)
                        return
                    }
                    if (it.data.unique == true) {
                        if (!isFirstRnFlag) {
                            val phone = phoneNumber
                                ?: (binding.countryCodePicker.getSelectedCountryCodeWithPlus() + binding.edtPhoneNumber.getText())
                            viewModel.dispatch(
                                LoginAction.SubmitOtp("otp",
                                    phone.trim()
                                )
                            )
                        } else {
                            CoroutineScope(Dispatchers.IO).launch {
                                AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                            }
                            viewModel.dispatch(LoginAction.Resend)
                        }
                        return
                    }
                    // A shared number asks for the email instead; hasPhonePrefill is turned on so
                    // submitForm takes its prefilled-phone paths next.
                    if (it.data?.unique == false) {
                        AnalyticsHelper.trackMultipleAccounts()
                        var phone = binding.countryCodePicker.getSelectedCountryCodeWithPlus() + binding.edtPhoneNumber.getText()
                        if (phoneNumber.isNullOrEmpty().not()) phone = phoneNumber!!
                        hasPhonePrefill = true
                        binding.emailotplyt.hint = applicationLevel.getLocalizedString(StringRes.enter_email, "enter_email")
                        binding.tvOtpMessage.text =
                            "${applicationLevel.getLocalizedString(StringRes.multiple_accounts_associated, "multiple_accounts_associated")} ${phone.trim()}"
                        binding.otpView.visibility = View.GONE
                        binding.phoneContainer.visibility = View.GONE
                        binding.emailotplyt.visibility = View.VISIBLE
                        return
                    }
                    AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.phoneVerifyShown())
                    // When uniqueness is unknown, a code is requested for the typed number.
                    val phone = binding.countryCodePicker.getSelectedCountryCodeWithPlus() + binding.edtPhoneNumber.getText().toString().trim()
                    viewModel.dispatch(
                        LoginAction.SubmitOtp("otp",
                            phone
                        )
                    )
                }
                is PhoneVerifyState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.networkError())
                        showLongToast(it.error?.message)
                        return
                    } else {
                        handleErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- Email Verify State --------
        viewState.emailVerifyState?.let {
            when (it) {
                is EmailVerifyState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is EmailVerifyState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.emailVerified())
                    // Marks the email verified in the stored user, saves the trimmed address and
                    // closes the screen.
                    sessionUtility.putUserJsonBoolean("emailVerified", true)
                    sessionUtility.saveEmail(binding.edtEmail.text.toString().trim())

                    hideKeyboard(this)
                    showLongToast(
                        applicationLevel.getLocalizedString(
                            StringRes.email_verified_successfully,
                            "email_verified_successfully"
                        )
                    )
                    finish()
                }
                is EmailVerifyState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.networkError())
                        showLongToast(it.error?.message)
                        return
                    } else {
                        handleErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- OTP Input State --------
        viewState.otpInputState?.let {
            when (it) {
                is OtpInputState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is OtpInputState.Success -> {
                    // The email code was sent: the code field replaces the inputs, focused with
                    // the keyboard.
                    binding.progressLayout.progressBar.visibility = View.GONE
                    AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.otpInput())
                    binding.phoneContainer.visibility = View.GONE
                    binding.emailotplyt.visibility = View.GONE
                    binding.otpView.visibility = View.VISIBLE
                    binding.otpView.requestFocus()
                    binding.otpView.showKeyboard(this)
                    binding.tvOtpMessage.text = getOtpSentMessage(binding.edtEmail.text.toString().trim())
                }
                is OtpInputState.Error -> {
                    Log.d(logTag, "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.networkError())
                        showLongToast(it.error?.message)
                        return
                    } else {
                        handleErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }

        // -------- Email OTP State --------
        viewState.emailVerificationState?.let {
            when (it) {
                is EmailVerificationState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is EmailVerificationState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (!isFinishing) {
                        // The response text must be valid JSON; its "response" boolean decides
                        // between showing the code entry and showing the server message or a
                        // generic error.
                        val res = JSONObject(it.response)
                        if (res.optBoolean("response")) {
                            if (emailLocked && isAccountFlow && isLinkFlow) {
                                isOtpVerification = true
                            }
                            // Email codes here always use 5 boxes, whatever otpLength is.
                            binding.otpView.setItemCount(5)
                            binding.otpView.setItemWidth(dpToPx(55))
                            binding.otpView.setItemSpacing(dpToPx(12))
                            binding.otpView.visibility = View.VISIBLE
                            binding.otpView.requestFocus()
                            binding.otpView.showKeyboard(this)

                            // Primary-field email verification names the address from userJson
                            // without the prefix; otherwise the typed address is used and the
                            // email and password inputs are hidden.
                            val emailText = if (!loginType.isNullOrEmpty() && loginType == "email") {
                                val email = userJson!!.getString("email").toString()
                                    .replace(sessionUtility.getOrganisationAlias() + "-", "")
                                binding.loginOptionsLayout.visibility = View.GONE
                                email
                            } else {
                                binding.emailotplyt.visibility = View.GONE
                                binding.passwordlyt.visibility = View.GONE
                                binding.edtEmail.text.toString().trim()
                            }

                            binding.tvOtpMessage.text = getOtpSentMessage(emailText)
                            if (resendRequested) {
                                showLongToast("${applicationLevel.getLocalizedString(StringRes.otp_sent_successfully_to,"otp_sent_successfully_to")} $emailText")
                            }
                            startResendCountdown()
                        } else {
                            showLongToast(
                                res.optString("message", applicationLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"))
                            )
                        }
                    }
                }
                is EmailVerificationState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    handleErrorMessage(it.error?.message.toString())
                }
            }
        }

        // -------- Email OTP Sign-In State --------
        viewState.emailOtpSignInState?.let {
            when (it) {
                is EmailOtpSignInState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is EmailOtpSignInState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    hideKeyboard(this)
                    if (!isFinishing) {
                        // Saves the email-code login. The address comes from userJson for
                        // primary-field email, otherwise the prefixed typed address. A new "IN"
                        // sign-up in the locked link account flow must add a phone through the
                        // manual flow; other locked link users proceed; checkout users update
                        // their profile; the rest refresh the push token and dispatch Resend.
                        if (it.data?.success == true) {
                            sessionUtility.loginToken = it.data.loginToken
                            applicationLevel.userName = it.data.userName
                            applicationLevel.setGroupId(it.data.groupId)
                            applicationLevel.setPhone(it.data.userPhone)
                            applicationLevel.setAvatarUrl(it.data.avatarUrl)

                            val email = if (loginType == "email") {
                                userJson!!.getString("email").toString()
                            } else {
                                sessionUtility.getOrganisationAlias() + '-' + binding.edtEmail.text.toString().trim()
                            }

                            sessionUtility.email2 = email
                            sessionUtility.userRegistrationMode = "emailOtp"
                            sessionUtility.saveLoginDetailsWithGroup(email, "email_otp", "", "", it.data.userId, it.data.authToken)

                            if (isAccountFlow && emailLocked && isLinkFlow) {
                                sessionUtility.email2 = it.data?.email
                                sessionUtility.setLoggedIn(false)

                                if (it.data.signUp == true && sessionUtility.userCountryCode == "IN") {
                                    isFirstRnFlag = false
                                    isManualFlow = true
                                    setupPhoneScreen()
                                } else {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                                    }
                                    viewModel.dispatch(LoginAction.Proceed)
                                }
                            } else {
                                if (isEmailVerified) {
                                    viewModel.dispatch(
                                        LoginAction.SubmitProfile(
                                            applicationLevel.userId,
                                            userJson.toString()
                                        )
                                    )
                                } else {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        AppUtils.updateFcmToken(sessionUtility.fcmPushToken)
                                    }
                                    viewModel.dispatch(LoginAction.Resend)
                                }
                            }
                        } else {
                            showShortToast(applicationLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"))
                        }
                    } else {
                        showShortToast(applicationLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"))
                    }
                }
                is EmailOtpSignInState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    handleErrorMessage(it.error?.message.toString())
                }
            }
        }

        // -------- Social Sign-In State --------
        viewState.socialSignInState?.let {
            when (it) {
                is SocialSignInState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is SocialSignInState.Success -> {
                    // Social users continue with the Google token and auth code from userJson
                    // (getString throws if either key is missing); others request a login code for
                    // the known number with the stripped email.
                    if (isSocialLogin) {
                        val googleIdToken = userJson!!.getString("googleIdToken").toString()
                        val authCode = userJson!!.getString("authCode").toString()
                        viewModel.dispatch(
                            LoginAction.GoogleSignIn(
                                "google",
                                null,
                                null,
                                googleIdToken,
                                authCode
                            )
                        )
                    } else {
                        val email = userJson!!.getString("email").toString().replace(sessionUtility.getOrganisationAlias() + "-", "")
                        if (phoneNumber != null) viewModel.dispatch(LoginAction.SubmitOtp("otp", phoneNumber!!, email))
                    }
                }
                is SocialSignInState.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showLongToast(if (it.error.message.isNullOrEmpty().not()) it.error.message else applicationLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"))
                }
            }
        }

        // -------- Social Login State --------
        viewState.socialLoginState?.let {
            when (it) {
                is SocialLoginResult.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is SocialLoginResult.Success -> {
                    // The key names differ by path: auto-fill reads googleIdToken and authCode,
                    // while password mode reads id_token and auth_code. Non-empty data from any
                    // other login logs in with the stored email and password.
                    if (isAutoFillEnabled && isSocialLogin) {
                        val googleIdToken = userJson!!.getString("googleIdToken").toString()
                        val authCode = userJson!!.getString("authCode").toString()
                        viewModel.dispatch(
                            LoginAction.GoogleSignInOtp(
                                "google",
                                null,
                                null,
                                googleIdToken,
                                authCode
                            )
                        )
                    } else if (isSocialLogin && isPasswordMode) {
                        val idToken = userJson!!.getString("id_token")
                        val authCode =userJson!!.getString("auth_code")
                        viewModel.dispatch(LoginAction.GoogleSignInOtp("google", null, null, idToken, authCode))
                    } else if (!it.data.isNullOrEmpty()) {
                        val email = userJson!!.optString("email", "").toString()
                        val password = userJson!!.optString("password", "").toString()
                        viewModel.dispatch(LoginAction.PasswordLogin(email, password))
                    }
                }
                is SocialLoginResult.Error -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    showLongToast(if (!it.error.message.isNullOrEmpty()) it.error.message else applicationLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"))
                }
            }
        }

        // -------- OTP Send Result State --------
        viewState.otpSendResult?.let {
            when (it) {
                is OtpSendState.Loading -> binding.progressLayout.progressBar.visibility = View.VISIBLE
                is OtpSendState.Success -> {
                    binding.progressLayout.progressBar.visibility = View.GONE
                    // A failure shows the server message; a success clears the resend flag and
                    // restarts the countdown.
                    if (it.data.success == false) {
                        showLongToast(it.data.message)
                    } else {
                        resendRequested = false
                        startResendCountdown()
                    }
                }
                is OtpSendState.Error -> {
                    Log.d("CreateNewAccountActivity", "renderViewState: ${it.error}")
                    binding.progressLayout.progressBar.visibility = View.GONE
                    if (it.error.code == 408) {
                        AnalyticsHelper.trackEvent(AnalyticsHelper.AnalyticsEvent.networkError())
                        showLongToast(it.error?.message)
                        // After a timeout the action link is tapped again, so its handler acts on
                        // its current text; a visible resend text sends the request again.
                        binding.actionLinkText.performClick()
                    } else {
                        handleErrorMessage(it.error?.message.toString())
                    }
                }
            }
        }
    }
}
