package com.galridex.reader.onboarding.activities

import android.view.View
import android.view.WindowManager
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.CommonUtils
import data.remote.EmailPhoneLoginViewModel
import data.remote.LoginAction
import data.remote.LoginState
import databinding.EmailPhoneLoginBinding
import org.json.JSONObject
import resources.StringRes

 /*
  * This file holds one section of the email and phone login activity. This section reads the
  * launch extras, prepares the input fields and shows the matching state for the login, OTP,
  * and email entry flows. The members it relies on but does not contain are listed below.
  *
  * private fun startResendCountdown()
  * private fun showEmailEntryState()
  * private fun getOtpSentMessage(email: String): String
  * private fun removeCountryCode(phone: String): String
  * private fun setupAccountFlow()
  * private fun showUpdateEmailState()
  * private fun showPhoneOtpState(phone: String)
  * private fun showPhoneEntryState()
  * private fun showDefaultState()
  */
class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {

    private lateinit var binding: EmailPhoneLoginBinding
    private var emailId: String? = ""
    private var name: String? = ""
    private var phoneNumber: String? = ""
    private var inputType: String = ""
    private var countryCode: String = ""
    private var isLoginFlow = false
    private var isPasswordMode = false
    private var isOtpVerification = false
    private var isLinkFlow = false
    private var isEmailVerified = false
    private var isDestroyed = false
    private var emailLocked = false
    private var isFirstRun = true
    private var isFromCustomFields = false
    private var isSocialLogin = false
    private var isAutoFillEnabled = false
    private var isCodeSent = false
    private var hasDummyEmail = false
    private var isRegistered = false
    private var courseWebUrl: String? = null
    private var billingRedirectFlag: String? = null
    private var bookEntityFlag: Boolean = false
    private var goToTab: String? = null
    private var emailLogin: Boolean = false
    private var isOtpEnabled: Boolean = false
    private var lastPhone: String? = null
    private var loginType: String? = null
    private var isManualFlow: Boolean = false
    private var hasPhonePrefill: Boolean = false
    private var lastError: String = ""
    private var isFromLoginPage: Boolean = false
    private var isAccountFlow: Boolean = false
    private var isVerificationCompulsory: Boolean = false
    private var otpLength: Int = 0

    private lateinit var userJson: JSONObject

    private fun setupFromIntent() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        val l = sessionUtility.getCountryNameCode()
        l?.let {
            binding.countryCodePicker.setDefaultCountryUsingNameCodeAndApply(it)
        }

        // isAccountFlow is read before any extra is parsed, so it must already be set when this
        // method runs. Its extras are only read on that path.
        if (isAccountFlow) {
            setupAccountFlow()

            val inputType = intent.getStringExtra("INPUT_TYPE")
            this.inputType = inputType ?: ""

            val flowtype = intent.getStringExtra("FLOW_TYPE")
            // The FLOW_TYPE extra is stored in countryCode. Code that reads countryCode gets this
            // flow value, not a dialling code.
            this.countryCode = flowtype ?: ""
        }

        // Several fields below are named differently from the extras that fill them. Go by the
        // extra key when tracing where a flag comes from.
        isLoginFlow = intent.getBooleanExtra("IS_LOGIN_PHONE", false)
        isDestroyed = intent.getBooleanExtra("trigger_registration", false)
        isRegistered = intent.getBooleanExtra("SIGN_UP_FIELD_REQUIRED", false)
        hasDummyEmail = intent.getBooleanExtra("UPDATE_EMAIL", false)
        isOtpVerification = intent.getBooleanExtra("UPDATE_PROFILE", false)
        isCodeSent = intent.getBooleanExtra("EDIT_PHONE", false)
        isPasswordMode = intent.getBooleanExtra("IS_SIGN_UP", false)

        loginType = intent.getStringExtra("PRIMARY_FIELD_VERIFICATION")
        isEmailVerified = intent.getBooleanExtra("IS_SINGLE_CLICK_CHECKOUT", false)

        // lastError keeps its "" default unless a PHONE_NUMBER extra is passed.
        intent.getStringExtra("PHONE_NUMBER")?.let {
            lastError = it
        }
        isSocialLogin = intent.getBooleanExtra("IS_SOCIAL_LOGIN", false)

        // userJson is only assigned when USER_OBJ is present. Every later userJson access assumes
        // the caller sent it.
        val json = intent.getStringExtra("USER_OBJ")
        json?.let {
            userJson = JSONObject(it)
        }

        // For single-click checkout, a passed phone of at least 5 characters overwrites "phone" in
        // userJson. This happens before the prefill and phone-OTP steps read it. A value like
        // "1234" is ignored.
        if (isEmailVerified && lastError.length >= 5) {
            userJson.put("phone", lastError)
        }

        isLinkFlow = intent.getBooleanExtra("is_login_with_email_otp", false)

        // Unlike the other flags, this one defaults to true, so the name field shows unless the
        // caller turns it off.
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

        // In the account flow with IS_VERIFY_EMAIL set, the email field stays read-only.
        if (isAccountFlow && isOtpEnabled) {
            binding.email.isEnabled = false
        }

        // The account-flow checks run in order and the first match returns. This early return
        // skips the extras, userJson handling and the alternate-login and back-button setup
        // further down.
        if (isAccountFlow && emailLocked && isLinkFlow) {
            if (isFirstRun) {
                binding.namelyt.visibility = View.VISIBLE
                if (!name.isNullOrEmpty()) {
                    binding.name.setText(name)
                }
            } else {
                binding.namelyt.visibility = View.GONE
            }
            // This also guards against a literal "null" string arriving as the email, not just a
            // missing value.
            if (!emailId.isNullOrEmpty() && !emailId.equals("null")) {
                binding.email.setText(emailId)
            }
            binding.goodjobtext.visibility = View.GONE
            binding.titletext.text = applicationLevel.getString(StringRes.enter_details, "enter_details")
            binding.subtitletext.visibility = View.GONE
            binding.emailotplyt.visibility = View.VISIBLE
            binding.passwordlyt.visibility = View.GONE
            binding.goodjobtext.visibility = View.GONE
            binding.continuewithoutemailverify.visibility = View.GONE
            binding.otpView.visibility = View.GONE
            // The OTP view is sized here while still hidden, so it is ready when a later step
            // shows it.
            binding.otpView.itemCount = otpLength
            binding.otpView.itemWidth = CommonUtils.dpToPx(55)
            binding.otpView.itemSpacing = CommonUtils.dpToPx(12)
            return
        }
        if (isAccountFlow && isOtpEnabled == false && emailLocked) {
            if (isPasswordMode == false && emailLogin) {
                showEmailEntryState()
            } else {
                isAutoFillEnabled = false
                showPhoneEntryState()
            }
            return
        }
        // Each branch here that matches returns. If none matches, execution continues to the
        // general flow below with isAutoFillEnabled unchanged.
        if (isAccountFlow && isOtpEnabled == false) {
            if (isPasswordMode && isSocialLogin) {
                showDefaultState()
                return
            } else if (isPasswordMode && isSocialLogin == false) {
                isAutoFillEnabled = true
                showPhoneEntryState()
                return
            } else if (isPasswordMode == false && hasDummyEmail) {
                showUpdateEmailState()
                return
            } else if (isPasswordMode == false && emailLogin) {
                showEmailEntryState()
                return
            } else if (isPasswordMode == false && isSocialLogin == false && isManualFlow == false) {
                isAutoFillEnabled = false
                showPhoneEntryState()
                return
            } else if (isPasswordMode == false && isManualFlow == false) {
                showDefaultState()
                return
            } else if (isPasswordMode == false && isSocialLogin && isRegistered) {
                showDefaultState()
                return
            } else if (isCodeSent) {
                isAutoFillEnabled = false
                showPhoneEntryState()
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

        // When present, this userJson flag replaces any isAutoFillEnabled value set earlier. It
        // also decides whether the phone is prefilled below.
        if (userJson.has("phoneOTPLoginUnverified")) {
            isAutoFillEnabled = userJson.getBoolean("phoneOTPLoginUnverified")
        }

        // Prefill needs hasPhonePrefill plus either the unverified-phone flag or single-click
        // checkout.
        if (hasPhonePrefill && (isAutoFillEnabled || isEmailVerified)) {
            val phone = userJson.optString("phone", "").toString()
            // For example, "+919876543210" selects 91 in the picker and puts "9876543210" in the
            // field.
            if (!phone.isNullOrEmpty() && phone.startsWith("+91")) {
                binding.countryCodePicker.setCountryForPhoneCode(91)
                val t = phone.replace("+91", "")
                binding.phone.setText(t)
            } else if (!phone.isNullOrEmpty()) {
                // Other numbers take their code from AppUtils. For example, "+44" becomes 44 for
                // the picker, and removeCountryCode trims the field text.
                val countryCode = AppUtils.getCountryCode(this, phone)
                val cod =
                    countryCode!!.replace("+", "")
                binding.countryCodePicker.setCountryForPhoneCode(Integer.parseInt(cod))
                val t = removeCountryCode(phone)
                binding.phone.setText(t)
            }
        }

        // The order matters: server-requested phone verification wins, then email verification,
        // then a phone number passed from the login OTP flow. The first three branches return, so
        // they skip the trailing setup.
        if (loginType != null && loginType.equals("phone")) {

            binding.goodjobtext.visibility = View.GONE
            binding.subtitletext.visibility = View.GONE
            binding.emailotplyt.visibility = View.GONE
            binding.namelyt.visibility = View.GONE
            binding.passwordlyt.visibility = View.GONE

            // getString throws if userJson has no "phone", so this branch requires one.
            val number = userJson.getString("phone").toString()
            showPhoneOtpState(number)
            return

        } else if (loginType != null && loginType.equals("email")) {
            binding.goodjobtext.visibility = View.GONE
            binding.subtitletext.visibility = View.GONE
            binding.emailotplyt.visibility = View.GONE
            binding.namelyt.visibility = View.GONE
            binding.passwordlyt.visibility = View.GONE

            // The email OTP step goes straight to code entry: it sizes the view, starts the resend
            // timer and opens the keyboard. This is needed because the window was set to keep the
            // keyboard hidden on entry.
            binding.otpView.itemCount = otpLength
            binding.otpView.itemWidth = CommonUtils.dpToPx(55)
            binding.otpView.itemSpacing = CommonUtils.dpToPx(12)
            startResendCountdown()

            var email = userJson.getString("email").toString()
            if (email.startsWith(sessionUtility.getEmailPrefix().toString() + "-")) {
                email = email.replace(sessionUtility.getEmailPrefix().toString() + "-", "")
            }
            binding.titletext.text = getOtpSentMessage(email)

            binding.otpView.visibility = View.VISIBLE
            binding.otpView.requestFocus()

            CommonUtils.showKeyboard(binding.otpView, this)
            return
        } else if (phoneNumber != null) {
            binding.goodjobtext.visibility = View.GONE
            binding.subtitletext.visibility = View.GONE
            binding.emailotplyt.visibility = View.GONE
            binding.namelyt.visibility = View.GONE
            binding.passwordlyt.visibility = View.GONE

            showPhoneOtpState(phoneNumber!!)
            return
        } else if (isLinkFlow) {
            if (isFirstRun) {
                binding.namelyt.visibility = View.VISIBLE
                if (!name.isNullOrEmpty()) {
                    binding.name.setText(name)
                }
            } else {
                binding.namelyt.visibility = View.GONE
            }
            if (!emailId.isNullOrEmpty() && !emailId.equals("null")) {
                binding.email.setText(emailId)
            }

            binding.goodjobtext.visibility = View.GONE
            binding.titletext.text = applicationLevel.getString(StringRes.enter_details, "enter_details")

            binding.subtitletext.visibility = View.GONE
            binding.emailotplyt.visibility = View.VISIBLE
            binding.passwordlyt.visibility = View.GONE
            binding.goodjobtext.visibility = View.GONE
            binding.continuewithoutemailverify.visibility = View.GONE
            binding.otpView.visibility = View.GONE

            binding.otpView.itemCount = otpLength
            binding.otpView.itemWidth = CommonUtils.dpToPx(55)
            binding.otpView.itemSpacing = CommonUtils.dpToPx(12)
        } else if (emailLogin) {
            showEmailEntryState()
        } else if (isOtpEnabled == true) {
            binding.namelyt.visibility = View.GONE

            binding.goodjobtext.visibility = View.GONE
            binding.titletext.text = applicationLevel.getString(StringRes.verify_email_label, "verify_email_label")

            // The account flow uses the four-digit wording of the remark.
            if (isAccountFlow) {
                binding.subtitletext.text =
                    applicationLevel.getString(StringRes.verify_email_remark_4_digit, "verify_email_remark")
            } else {
                binding.subtitletext.text = applicationLevel.getString(StringRes.verify_email_remark, "verify_email_remark")
            }


            binding.emailotplyt.visibility = View.VISIBLE
            binding.subtitletext.visibility = View.VISIBLE
            binding.passwordlyt.visibility = View.GONE
            binding.goodjobtext.visibility = View.GONE
            binding.otpView.visibility = View.GONE

            binding.otpView.itemCount = otpLength
            binding.otpView.itemWidth = CommonUtils.dpToPx(50)
            binding.otpView.itemSpacing = CommonUtils.dpToPx(8)
            binding.email.hint = applicationLevel.getString(StringRes.enter_email_id, "enter_email_id")
            binding.email.setText(sessionUtility.getUserEmail())

            // The skip option only appears when the config does not require email verification.
            if (sessionUtility.getBooleanConfig("userEmailVerifyCompulsory") == false) {
                binding.continuewithoutemailverify.visibility = View.VISIBLE
            }
        } else {
            showDefaultState()
        }

        // This runs only for the non-returning paths: email login, email verification and the
        // default state. The link flow is skipped.
        if (isLinkFlow == false) {
            // With alternate login enabled, the hint becomes "<email label>/<altLoginDispName>",
            // and that text is also kept in lastPhone.
            if (sessionUtility.getStringConfig("alternateLoginSupport").equals("true", ignoreCase = true)) {
                lastPhone = applicationLevel.getString(StringRes.email, "email") + "/" + sessionUtility.getStringConfig(
                    "altLoginDispName"
                )
                binding.emailotplyt.hint = lastPhone
            }

            // Forced verification outside custom fields hides the back button and marks
            // verification compulsory. Email verification is relaxed again when the config does
            // not require it.
            if (isFromCustomFields == false && (isManualFlow || isOtpEnabled)) {
                binding.backButton.visibility = View.INVISIBLE
                isVerificationCompulsory = true
                if (isOtpEnabled && sessionUtility.getBooleanConfig("userEmailVerifyCompulsory") == false) {
                    isVerificationCompulsory = false
                }
            }
            // The account flow always restores the back button, even when the step above hid it.
            // isVerificationCompulsory stays as set.
            if (isAccountFlow && (isManualFlow || isOtpEnabled)) {
                binding.backButton.visibility = View.VISIBLE
            }
        }
    }
}
