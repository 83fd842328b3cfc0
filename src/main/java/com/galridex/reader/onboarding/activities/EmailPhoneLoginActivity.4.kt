package com.galridex.reader.onboarding.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.utility.CommonUtils
import com.galridex.reader.utility.EmailMasker
import databinding.EmailPhoneLoginBinding
import data.remote.EmailPhoneLoginViewModel
import data.remote.LoginAction
import data.remote.LoginState
import org.json.JSONObject
import resources.StringRes

// Activity that handles email and phone login and signup.
class EmailPhoneLoginActivity : BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {

    private val logTag = EmailPhoneLoginActivity::class.java.simpleName
    private lateinit var binding: EmailPhoneLoginBinding

    private var emailId: String? = null
    private var countryCode: String? = null
    private var phoneNumber: String? = null

    private var isAccountFlow = false
    private var isLinkFlow = false
    private var isPasswordMode = false
    private var isRegistered = false
    private var isOtpVerification = false
    private var isFirstRun = false
    private var isManualFlow = false
    private var emailLocked = false
    private var hasDummyEmail = false
    private var otpSkipped = false
    private var isFlagged = false

    private var userJson: JSONObject = JSONObject()

    /**
     * Whitespace-only input counts as empty, but a valid password is not trimmed for submission.
     */
    private fun validatePassword(): Boolean {
        if (binding.E.text.toString().trim { it <= ' ' }.isEmpty()) {
            binding.J.error = getApplicationLevel().getSpString(
                StringRes.please_enter_your_password, "please_enter_your_password"
            )
            focusView(binding.E)
            // The error icon is removed so it does not cover the password field's end icon.
            binding.J.errorIconDrawable = null
            return false
        }
        binding.J.error = null
        binding.J.isErrorEnabled = false
        return true
    }

    private fun verifyOtp() {
        if (binding.M.text?.length != 4) {
            CommonUtils.showLongToast(getApplicationLevel().getSpString(StringRes.invalid_otp, "invalid_otp"))
        } else {
            getViewModel().dispatch(LoginAction.VerifyOtp(binding.M.text.toString()))
        }
    }

    private fun actionSubmit() {
        // Branch order matters: the phone field check runs before the OTP field check, so when
        // both are visible the code sends an OTP rather than submitting it.
        if (isLinkFlow && (binding.L.visibility == View.VISIBLE && isManualFlow)) {
            phoneNumber = "${binding.A.getSelectedCountryCodeWithPlus()}${binding.F.text}"
            sendOtp(phoneNumber ?: "")
        }
        else if (isLinkFlow && binding.M.visibility == View.VISIBLE && isManualFlow) {
            // Signup is submitted only once the phone normalizes and OTP verification mode is
            // active; otherwise nothing is dispatched.
            if (normalizePhone("phone") && isOtpVerification) {
                userJson.put("phone", phoneNumber)
                userJson.put("otp", binding.M.text.toString())
                // completeSignup is added only when no permission prompt is needed, so the server
                // is not told signup is finished while required fields are still pending.
                if (!needsPermissionPrompt()) {
                    userJson.put("completeSignup", true)
                }
                getViewModel().dispatch(LoginAction.SubmitSignup(domain = getApplicationLevel().getDomain(), json = userJson.toString()))
            }
        }
        else if (isLinkFlow) {
            // The OTP entered in this branch must be exactly five characters, while verifyOtp
            // accepts only four; changing one length does not change the other.
            if (!otpSkipped && binding.M.visibility == View.VISIBLE) {
                if (binding.M.text.toString().isEmpty()) {
                    CommonUtils.showLongToast(getApplicationLevel().getSpString(
                        StringRes.please_enter_otp, "please_enter_otp"
                    ))
                } else if (binding.M.text.toString().length < 5) {
                    CommonUtils.showLongToast(getApplicationLevel().getSpString(
                        StringRes.invalid_otp, "invalid_otp"
                    ))
                } else if (binding.M.text?.length != 5) {
                    CommonUtils.showLongToast(getApplicationLevel().getSpString(
                        StringRes.invalid_otp, "invalid_otp"
                    ))
                } else {
                    getViewModel().dispatch(
                        LoginAction.VerifyLoginOtp(
                            email = binding.C.text.toString(),
                            otp = binding.M.text.toString()
                        )
                    )
                }
            } else {
                submitSignup(if (isFirstRun) "signup" else "signin")
            }
        }
        else {
            if (binding.M.visibility == View.VISIBLE) {
                if (normalizePhone("phone")) {
                    if (isOtpVerification) {
                        userJson.put("phone", phoneNumber)
                        userJson.put("otp", binding.M.text.toString())
                        // Signup is also left incomplete when the session marks signup as
                        // deferred.
                        if (!needsPermissionPrompt() && !getSessionUtility().isSignupDeferred()) {
                            userJson.put("completeSignup", true)
                        }
                        getViewModel().dispatch(LoginAction.SubmitSignup(getApplicationLevel().getDomain(), userJson.toString())
                        )
                    } else {
                        sendLoginOtp(phoneNumber ?: "", binding.M.text.toString(), "login")
                    }
                }
            }
            else if (binding.C.visibility == View.VISIBLE) {
                // The elvis fallback never applies: a string template is never null, so the email
                // is always the session prefix, a hyphen and the field text, even when the field
                // is empty.
                val emailValue = "${getSessionUtility().getEmailPrefix()}-${binding.C.text}"
                    ?: userJson.optString("email", "").toString()
                val password = binding.E.text.toString()
                getViewModel().dispatch(LoginAction.CheckEmail(email = emailValue, password = password))
            }
        }
    }

    private fun resendOtp(phone: String, code: String) {
        getViewModel().dispatch(LoginAction.ResendOtp(phone = phone.trim(), domain = "YOUR_APP_ID", code = code))
    }

    private fun actionSubmitV2() {
        when {
            // A dummy email takes priority over every field-visibility branch; the entered address
            // replaces it and is saved to the session before signup continues.
            hasDummyEmail -> {
                if (!validateEmailInput()) return
                userJson.put("email", "${getSessionUtility().getEmailPrefix()}-${binding.C.text}")
                // The flag is cleared and the JSON saved before the next step, so the session no
                // longer reports a dummy email once the user moves on to custom fields.
                getSessionUtility().setHasDummyEmail(false)
                getSessionUtility().saveUserJson(userJson.toString())
                if (needsPermissionPrompt()) {
                    // The extras of the launching intent are passed on, so the next screen
                    // receives the same inputs plus the user JSON and whether signup fields are
                    // required.
                    startActivity(Intent(this, CustomFieldsActivity::class.java)
                        .putExtras(intent.extras ?: Bundle())
                        .putExtras(intent)
                        .putExtra("USER_OBJ", userJson.toString())
                        .putExtra("SIGN_UP_FIELD_REQUIRED", isRegistered))
                } else {
                    userJson.put("completeSignup", true)
                    getViewModel().dispatch(
                        LoginAction.SubmitSignup(
                            domain = getApplicationLevel().getDomain(),
                            json = userJson.toString()
                        )
                    )
                }
            }
            // The phone number is built from the selected country code with its plus sign followed
            // by the typed digits, for example "+91" and "9876543210" give "+919876543210".
            binding.L.visibility == View.VISIBLE && isPasswordMode -> {
                Log.d(logTag, "actionSubmitV2: coming in 1")
                phoneNumber = "${binding.A.getSelectedCountryCodeWithPlus()}${binding.F.text}"
                sendPasswordLogin(phoneNumber ?: "")
            }
            binding.L.visibility == View.VISIBLE && !isPasswordMode -> {
                phoneNumber = "${binding.A.getSelectedCountryCodeWithPlus()}${binding.F.text}"
                sendOtp(phoneNumber ?: "", countryCode)
            }
            binding.M.visibility == View.VISIBLE -> {
                Log.d(logTag, "actionSubmitV2: coming in 3")
                if (normalizePhone("phone")) {
                    if (isOtpVerification) {
                        // Final signup step after OTP verification
                        val signupUser = JSONObject().apply {
                            put("phone", phoneNumber)
                            put("otp", binding.M.text.toString())

                            // This sets the activity's flag as a side effect; it is not written
                            // into the JSON.
                            if (!emailLocked && isAccountFlow) {
                                isRegistered = true
                            }

                            if (!needsPermissionPrompt()) {
                                put("completeSignup", true)
                            }
                        }

                        getViewModel().dispatch(
                            LoginAction.SubmitSignup(
                                domain = getApplicationLevel().getDomain(),
                                json = signupUser.toString()
                            )
                        )
                    } else {
                        // Normal OTP login or signup
                        sendLoginOtp(phoneNumber ?: "", binding.M.text.toString(), if (isPasswordMode) "signup" else "login")
                    }
                }
            }

            else -> {
                // The elvis fallback never applies here either; if emailId is null the template
                // yields the prefix followed by "-null".
                val email = "${getSessionUtility().getEmailPrefix()}-$emailId"
                    ?: userJson.optString("email", "").toString()
                val password = binding.E.text.toString()
                getViewModel().dispatch(
                    LoginAction.CheckEmail(email = email, password = password)
                )
            }
        }
    }

    private fun sendLoginOtp(phone: String, otp: String, mode: String) {
        getViewModel().dispatch(
            LoginAction.SendLoginOtp(
                phoneNumber = phone.trim(),
                domain = "YOUR_APP_ID",
                otp = otp,
                mode = mode
            )
        )
    }

    private fun submitEmailCheck() {
        if (!validateEmailInput()) {
            return
        }
        // The address is trimmed before the availability check, while validation sees the raw
        // field text.
        checkEmailAvailability(binding.C.text.toString().trim(), 4)
    }

    private fun getOtpSentMessage(destination: String): String {
        val masked = EmailMasker.mask(destination)
        // The destination is masked before it is shown, and the trimmed result goes on a new line
        // after the message text.
        return getApplicationLevel().getSpString(StringRes.otp_sent_to_checkoutv2, "otp_sent_to", "\n${masked.trim()}")
    }

}
