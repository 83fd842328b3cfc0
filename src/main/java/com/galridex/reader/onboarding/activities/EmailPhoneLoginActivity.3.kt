package com.galridex.reader.onboarding.activities

import android.view.View
import com.galridex.reader.mvi.BaseMviActivity
import com.galridex.reader.utility.AnalyticsHelper
import com.galridex.reader.utility.CommonUtils
import com.galridex.reader.utility.GeneralUtility
import data.remote.EmailPhoneLoginViewModel
import data.remote.LoginAction
import data.remote.LoginState
import databinding.EmailPhoneLoginBinding
import org.json.JSONObject
import resources.StringRes

class EmailPhoneLoginActivity() :
    BaseMviActivity<LoginState, LoginAction, EmailPhoneLoginViewModel>() {
    private var isManualFlow: Boolean = false
    private var hasPhonePrefill: Boolean = false
    private var isSocialLogin: Boolean = false
    private var isAutoFillEnabled: Boolean = false
    private var isEmailVerified: Boolean = false
    private lateinit var binding: EmailPhoneLoginBinding
    private var isFirstRun = false
    private var userJson: JSONObject = JSONObject()
    var loginType: String? = null
    private var emailLogin = false
    private var isLoginFlow: Boolean = false
    private var isLinkFlow: Boolean = false
    var phoneNumber: String? = null
    private var isOtpEnabled = false
    private var isAccountLocked: Boolean = false
    private var otpResendPending: Boolean = false
    private var isPasswordMode: Boolean = false

    /**
     * Routes one submit press by flag state; the first matching branch wins, so the order of these
     * checks decides which request is sent.
     */
    private fun submitForm() {
        if (hasPhonePrefill) {
            // This shortcut applies only while the OTP field is hidden and the user came in via
            // social login or autofilled email; every path inside it returns.
            if (binding.M.visibility == View.GONE && (isSocialLogin || (emailLogin && isAutoFillEnabled))) {
                var phoneInput =
                    binding.A.selectedCountryCodeWithPlus.toString() + binding.F.text.toString()

                if (!emailLogin) {
                    userJson.put("password", "")
                }
                // A phone is stored only with at least 5 characters, so a bare dial code such as
                // "+91" is never sent.
                if (phoneInput.length >= 5) userJson.put("phone", phoneInput)


                // phoneInput always includes the dial code, so it is empty only when no code is
                // selected and the number field is blank.
                if (phoneInput.length == 0) {
                    CommonUtils.showLongToast(
                        applicationLevel.getLocalizedString(
                            StringRes.please_enter_your_mobile_number,
                            "please_enter_your_mobile_number"
                        )
                    )
                    return
                } else if (phoneInput.startsWith("+91")) {
                    if (binding.F.text.toString().trim().length != 10) {
                        CommonUtils.showLongToast(
                            applicationLevel.getLocalizedString(
                                StringRes.please_enter_a_valid_mobile_number,
                                "please_enter_a_valid_mobile_number"
                            )
                        )
                        return
                    }
                } else if (phoneInput.length < 5) {
                    CommonUtils.showLongToast(
                        applicationLevel.getLocalizedString(
                            StringRes.please_enter_a_valid_mobile_number,
                            "please_enter_a_valid_mobile_number"
                        )
                    )
                    return
                }

                // When neither flag is set, validation still runs but nothing is dispatched.
                if (isAutoFillEnabled || isPasswordMode) {
                    if (binding.A.selectedCountryCodeWithPlus.toString().startsWith("+91")) {
                        loginType = "phone"
                        // getString throws if "phone" was never stored, which can happen when the
                        // "+91" check passes on the code but the text field, before trimming, was
                        // judged differently.
                        loginWithWhatsapp(userJson.getString("phone").toString())
                    } else {
                        if (isPasswordMode) {
                            viewModel.dispatch(LoginAction.SubmitJson(
                                GeneralUtility.instance.addSignupParams(userJson, intent).toString()
                            ))
                        } else {
                            viewModel.dispatch(LoginAction.Login(applicationLevel.getOrgId(), userJson.toString()))
                        }
                    }

                }
                return
            }
        }
        if (loginType == "phone") {
            if (validateInput("phone")) {

                // Without autofill, or in password mode before the email is verified, the OTP goes
                // through the signup submission; otherwise it is sent as a login.
                if (!isAutoFillEnabled || (isPasswordMode && !isEmailVerified)) {

                    userJson.put("otp", binding.M.text.toString())
                    viewModel.dispatch(LoginAction.SubmitJson(
                            GeneralUtility.instance
                                .addSignupParams(userJson, intent)
                                .toString()
                        ))
                } else {
                    if (!isEmailVerified) {
                        val fullPhone = binding.A.selectedCountryCodeWithPlus.toString() +
                                binding.F.text.toString().trim()
                        if (fullPhone.length >= 5) userJson.put("phone", fullPhone)
                    }

                    userJson.put("otp", binding.M.text.toString().trim())
                    viewModel.dispatch(LoginAction.Login(applicationLevel.getOrgId(), userJson.toString()))
                }
            }
        } else if (loginType == "email") {
            if (validateInput("email")) {

                if (!isAutoFillEnabled || isPasswordMode || isEmailVerified) {

                    var creds = userJson.getString("email").toString()
                    // Removes the session email prefix and its dash from the stored email before
                    // verifying, so the server sees the bare address.
                    creds = creds.replace(sessionUtility.getEmailPrefix() + "-", "")
                    userJson.put("email", creds)
                    // A verified email adds the "signedIn" marker to the OTP verification.
                    if (isEmailVerified) {
                        viewModel.dispatch(LoginAction.VerifyOtp(userJson.getString("email").toString(), binding.M.text.toString(),userJson.toString(), "signedIn"))
                    } else {
                        viewModel.dispatch(LoginAction.VerifyOtp(userJson.getString("email").toString(), binding.M.text.toString(),userJson.toString()))
                    }
                } else {

                    if (!isEmailVerified) {
                        val fullPhone = binding.A.selectedCountryCodeWithPlus.toString() +
                                binding.F.text.toString().trim()
                        // The second isEmailVerified test repeats the enclosing check and always
                        // holds here.
                        if (!isEmailVerified && fullPhone.length >= 5) userJson.put("phone", fullPhone)
                    }
                    viewModel.dispatch(LoginAction.Login(applicationLevel.getOrgId(), userJson.toString()))

                }

            }
        } else if (hasPhonePrefill && !phoneNumber.isNullOrEmpty()) {

            // Skipped while a resend is pending or the OTP field is hidden, so this branch can end
            // without doing anything.
            if (binding.M.visibility == View.VISIBLE && !otpResendPending) {
                if (validateInput("phone")) {
                    resendOtp(phoneNumber!!, binding.M.text.toString())
                }
            }
        } else if (emailLogin) {
            submitEmail()
        } else if (isManualFlow || isLoginFlow || !phoneNumber.isNullOrEmpty()) {

            // A locked account falls back to password login with the email field, preferring the
            // known phone number over the typed one.
            if (isAccountLocked) {
                if (!validateEmailInput()) return

                loginWithPassword(
                    if (!phoneNumber.isNullOrEmpty()) phoneNumber!!
                    else binding.A.selectedCountryCodeWithPlus.toString() + binding.F.text.toString(),
                    binding.C.text.toString().trim()
                )
                return
            }
            // Request the OTP first unless the OTP field is already shown for a known number
            if (otpResendPending || binding.M.visibility != View.VISIBLE) {
                // A pending resend always re-requests the OTP and then clears the flag; with a
                // known number and the OTP field hidden, flow continues to OTP validation.
                if (otpResendPending || phoneNumber.isNullOrEmpty()) {
                    submitPhoneNumber(phoneNumber)
                    otpResendPending = false
                    return
                }
            }
            if (binding.M.text.toString().isEmpty()) {
                CommonUtils.showLongToast(
                    applicationLevel.getLocalizedString(
                        StringRes.please_enter_otp,
                        "please_enter_otp"
                    )
                )
            } else if (binding.M.text.toString().length < 4) {
                CommonUtils.showLongToast(applicationLevel.getLocalizedString(StringRes.invalid_otp, "invalid_otp"))
            } else {
                // With no known number and not in login flow, the OTP is sent with the signup
                // data; otherwise it is sent with the phone for verification.
                if (!isLoginFlow && phoneNumber.isNullOrEmpty()) {

                    // Manual entry without social login or password mode is treated as a login
                    // with the typed phone plus OTP.
                    if (isManualFlow && phoneNumber.isNullOrEmpty() && !isSocialLogin && !isPasswordMode) {
                        val fullPhone = binding.A.selectedCountryCodeWithPlus.toString() +
                                binding.F.text.toString().trim()
                        if (fullPhone.length >= 5) userJson.put("phone", fullPhone)
                        userJson.put("otp", binding.M.text.toString().trim())
                        viewModel.dispatch(LoginAction.Login(applicationLevel.getOrgId(), userJson.toString()))
                    } else {
                        userJson.put("otp", binding.M.text.toString())
                        viewModel.dispatch(LoginAction.SubmitJson(GeneralUtility.instance.addSignupParams(userJson, intent).toString()))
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
                        else binding.A.selectedCountryCodeWithPlus.toString() + binding.F.text,
                        binding.M.text.toString()
                    )
                }
            }
        } else {
            if (isOtpEnabled) {
                if (binding.M.visibility == View.VISIBLE) {
                    // In this OTP-enabled branch, a 4-character OTP is rejected with the invalid
                    // message and any other length is submitted.
                    if (binding.M.text?.length == 4) {
                        CommonUtils.showLongToast(
                            applicationLevel.getLocalizedString(
                                StringRes.invalid_otp,
                                "invalid_otp"
                            )
                        )
                        return
                    }
                    viewModel.dispatch(LoginAction.OtpSubmit(binding.M.text.toString()))
                } else {
                    if (!validateEmailInput()) return
                    onEmailTpi(binding.C.text.toString().trim())
                }
            } else if (isLinkFlow) {
                // The link flow checks the OTP only while the field is visible and no resend is
                // pending; in every other case it continues to signup or signin.
                if (!otpResendPending) {
                    if (binding.M.visibility == View.VISIBLE) {
                        if (binding.M.text.toString().isEmpty()) {
                            CommonUtils.showLongToast(
                                applicationLevel.getLocalizedString(
                                    StringRes.please_enter_otp,
                                    "please_enter_otp"
                                )
                            )
                            return
                        } else if (binding.M.text.toString().length < 5) {
                            CommonUtils.showLongToast(
                                applicationLevel.getLocalizedString(
                                    StringRes.invalid_otp,
                                    "invalid_otp"
                                )
                            )
                            return
                        } else if (binding.M.text?.length == 5) {
                            // The link-flow verification uses the email field as the identifier.
                            viewModel.dispatch(LoginAction.VerifyOtp(binding.C.text.toString(), binding.M.text.toString()))
                            return
                        } else {
                            CommonUtils.showLongToast(
                                applicationLevel.getLocalizedString(
                                    StringRes.invalid_otp,
                                    "invalid_otp"
                                )
                            )
                            return
                        }
                    }
                }
                // isFirstRun chooses between the "signup" and "signin" submission.
                submitSignup(if (isFirstRun) "signup" else "signin")

            }
        }
    }

    private fun validateName(): Boolean {
        if (binding.D.text.toString().trim().isEmpty()) {
            binding.I.error = applicationLevel.getLocalizedString(StringRes.valid_name_alert, "valid_name_alert")
            focusView(binding.D)
            return false
        }

        return true
    }

}
