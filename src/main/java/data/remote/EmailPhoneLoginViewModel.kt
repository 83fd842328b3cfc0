/*
 * Turns each LoginAction into one ApiInterface call and publishes its progress as a LoginState
 * through viewState. dispatch chooses the call and the LoginState field that carries its result.
 * request first posts a fresh state with Loading in that field, runs the call in viewModelScope,
 * and then posts another fresh state holding only the mapped answer. The login, loginPhone, social
 * and sendPhoneOtp helpers add the stored UTM parameters to their calls, and the to… extensions
 * turn an Answer into each screen's own sealed state. Actions may be dispatched in any order, and
 * each new post replaces the whole earlier state.
 */
package data.remote

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.onboarding.mvi.VerifyEmailPhone
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.retrofit.NetworkResponse
import com.galridex.reader.utility.AppPreferences
import kotlinx.coroutines.launch
import net.brimeza.RetrofitProvider

/**
 * The view model of the onboarding screens (LoginActivity, EmailPhoneLoginActivity,
 * CreateNewAccountActivity, CustomFieldsActivity): each [LoginAction] makes its request to the
 * app's API and posts Loading, then the answer, into the [LoginState] result named on the action.
 */
class EmailPhoneLoginViewModel : BaseViewModel() {

    /**
     * Starts as an empty LoginState. It is always replaced whole and never changed in place, so
     * every post drops the results of earlier actions.
     */
    private val state = MutableLiveData(LoginState())

    /**
     * Screens get the state read-only; only this class posts to it.
     */
    override val viewState: LiveData<LoginState> get() = state

    /**
     * A new ApiInterface is built on every access from the provider's Retrofit, so each request
     * uses whatever Retrofit the provider holds at that moment.
     */
    private val api: ApiInterface
        get() = RetrofitProvider.getRetrofit().create(ApiInterface::class.java)

    /**
     * Entry point for every screen. Several actions share one API call but report into different
     * LoginState fields, so each screen sees only the fields it watches. For example,
     * EmailPassword and EmailSignup both log in, but they fill loginModelState and
     * emailLoginState.
     */
    fun dispatch(action: LoginAction) {
        when (action) {
            is LoginAction.EmailPassword -> login(action.email, action.password) { copy(loginModelState = it.toResult()) }
            is LoginAction.PasswordLogin -> login(action.email, action.password) { copy(loginModelState = it.toResult()) }
            is LoginAction.EmailPasswordLogin -> login(action.email, action.password) { copy(passwordLogin = it.toOtpState()) }
            is LoginAction.EmailSignup -> login(action.email, action.password) { copy(emailLoginState = it.toLoginResult()) }
            is LoginAction.EmailLogin ->
                if (action.signupJson != null) {
                    // With a signupJson the account is created and reported in signupState;
                    // without one, the branch below makes an ordinary login and reports it in
                    // otpSend.
                    request({ signUp(action.signupJson) }) {
                        copy(signupState = it.map(GoogleState.Loading, { b -> GoogleState.Success(b) }, { e -> GoogleState.Error(e) }))
                    }
                } else {
                    login(action.email, action.password) { copy(otpSend = it.toOtpState()) }
                }
            is LoginAction.CheckEmail ->
                request({ sendOTPPhone(null, null, action.email, action.password, null) }) {
                    // CheckEmail uses the phone OTP endpoint with only email and password, passing
                    // null for phone, token and the last argument; a null body becomes an empty
                    // VerifyEmailPhone.
                    copy(otpSendState = it.map(OtpSendState.Loading, { b -> OtpSendState.Success(b.orEmpty()) }, { e -> OtpSendState.Error(e) }))
                }
            is LoginAction.ResetPassword -> resetPassword(action.email)
            is LoginAction.ForgotPassword -> resetPassword(action.username)

            is LoginAction.RequestOtp ->
                request({ sendPhoneOtp(action.phoneNumber, action.appId, action.resend, action.isLoginV2, action.email) }) {
                    // A null success body becomes an empty VerifyEmailPhone, so Success never
                    // holds null.
                    copy(otpState = it.map(PhoneOtpState.Loading, { b -> PhoneOtpState.Success(b.orEmpty()) }, { e -> PhoneOtpState.Error(e) }))
                }
            is LoginAction.Login ->
                request({
                    // A password selects the password form of the OTP endpoint; without one, the
                    // plain phone OTP request is sent, with resendRequested passed through.
                    if (action.password != null) {
                        sendOTPPhone(action.identifier, action.siteId, action.username, action.password, null)
                    } else {
                        sendPhoneOtp(action.identifier, action.siteId, action.resendRequested, action.isLogin, action.username)
                    }
                }) {
                    // A resend has its own result, so the screen restarts its countdown rather
                    // than opening the OTP step again.
                    if (action.resendRequested) {
                        copy(otpSendResult = it.map(OtpSendState.Loading, { b -> OtpSendState.Success(b.orEmpty()) }, { e -> OtpSendState.Error(e) }))
                    } else {
                        copy(otpRequestState = it.map(OtpRequestState.Loading, { b -> OtpRequestState.Success(b.orEmpty()) }, { e -> OtpRequestState.Error(e) }))
                    }
                }
            is LoginAction.ResendOtp ->
                request({ verifyOTPPhone(action.phone, action.domain, action.code, null, null) }) {
                    // ResendOtp calls the verification endpoint with no mode, while SendLoginOtp
                    // below passes its mode; both report a VerifyEmailPhone, but in different
                    // fields.
                    copy(phoneVerifyState = it.toPhoneVerify())
                }
            is LoginAction.SendLoginOtp ->
                request({ verifyOTPPhone(action.phoneNumber, action.domain, action.otp, action.mode, null) }) {
                    copy(phoneVerifyResult = it.toPhoneVerify())
                }
            is LoginAction.SubmitOtp -> loginPhone(action.method, action.phone, action.email) { copy(loginResponse = it.toResult()) }
            is LoginAction.OtpLogin -> loginPhone(action.method, action.phone, action.email) { copy(verifiedLogin = it.toOtpState()) }
            is LoginAction.OtpSignup -> loginPhone(action.method, action.phone, action.email) { copy(otpLoginState = it.toLoginResult()) }
            is LoginAction.EmailOtp ->
                if (action.isPhoneSignup) {
                    // A phone sign-up sends the phone OTP with the token; otherwise only an email
                    // OTP is sent, with no length.
                    request({ sendOTPPhone(action.phone, action.token, action.email, action.password, null) }) {
                        copy(phoneOtpState = it.toVerifyOtp())
                    }
                } else {
                    request({ sendOTPEmail(action.email, null) }) {
                        copy(emailOtpState = it.map(EmailOtpState.Loading, { b -> EmailOtpState.Success(b.orEmpty()) }, { e -> EmailOtpState.Error(e) }))
                    }
                }
            is LoginAction.PhoneEmailOtp ->
                request({ sendPhoneOtp(action.phone, action.token, action.resend, action.isLoginV2, action.email) }) {
                    copy(phoneEmailOtpState = it.toVerifyOtp())
                }

            is LoginAction.SendEmailCode ->
                request({ sendOTPEmail(action.email, action.otpLength?.toString()) }) {
                    // otpLength is sent as text, so 6 becomes "6" and null stays null.
                    copy(otpInputState = it.map(OtpInputState.Loading, { b -> OtpInputState.Success(b) }, { e -> OtpInputState.Error(e) }))
                }
            is LoginAction.SignUp ->
                request({ signUpWithEmailOtp(action.email, action.phoneNo, action.lastName, action.clientIp, action.requestJson) }) {
                    copy(emailVerificationState = it.map(EmailVerificationState.Loading, { b -> EmailVerificationState.Success(b.orEmpty()) }, { e -> EmailVerificationState.Error(e) }))
                }
            is LoginAction.VerifyOtp ->
                if (action.email == null) verifyEmailCode(action.otp)
                else verifyEmailOtp(action.email, action.otp, action.user, action.flowType)
            is LoginAction.VerifyLoginOtp -> verifyEmailOtp(action.email, action.otp, null, null)
            is LoginAction.OtpSubmit -> verifyEmailCode(action.code)

            is LoginAction.SocialLogin -> social(action.loginType, action.userId, action.accessToken, action.googleIdToken, action.authCode) {
                // One social login answer fills two fields, socialLoginState and otpSend, so a
                // screen watching either of them acts on it.
                copy(socialLoginState = it.toSocialLogin(), otpSend = it.toOtpState())
            }
            is LoginAction.SocialLoginOtp -> social(action.loginType, action.userId, action.accessToken, action.googleIdToken, action.authCode) {
                copy(socialLoginOtpState = it.toSocialLogin())
            }
            is LoginAction.SocialSignupLogin -> social(action.loginType, action.userId, action.accessToken, action.googleIdToken, action.authCode) {
                copy(verifiedLogin = it.toOtpState())
            }
            is LoginAction.GoogleSignIn -> social(action.loginType, action.userId, action.accessToken, action.googleIdToken, action.authCode) {
                // GoogleSignIn and GoogleSignInOtp report into the same field, so a screen cannot
                // tell their results apart by field.
                copy(googleLoginResult = it.toResult())
            }
            is LoginAction.GoogleSignInOtp -> social(action.loginType, action.userId, action.accessToken, action.googleIdToken, action.authCode) {
                copy(googleLoginResult = it.toResult())
            }

            is LoginAction.SignupWithSource -> request({ signUp(action.json) }) { copy(registerState = it.toRegisterState()) }
            is LoginAction.SignUpRequest -> request({ signUp(action.json) }) { copy(signUpState = it.toRegisterState()) }
            is LoginAction.Complete -> request({ signUp(action.json) }) { copy(registerState = it.toRegisterState()) }
            is LoginAction.RegisterUser -> request({ signUp(action.json) }) { copy(register = it.toRegisterState()) }
            is LoginAction.SaveUserFields -> request({ signUp(action.json) }) { copy(saveFields = it.toRegisterState()) }
            is LoginAction.SubmitJson -> request({ signUp(action.json) }) { copy(socialSignInState = it.toSocialSignIn()) }
            is LoginAction.LoginWithToken -> request({ signUp(action.json) }) { copy(socialSignInState = it.toSocialSignIn()) }

            is LoginAction.UpdateProfile ->
                request({ updateProfile(action.userId, action.json) }) {
                    // The update's body is dropped; Success is an object with no payload.
                    copy(updateProfile = it.map(UpdateProfileState.Loading, { UpdateProfileState.Success }, { e -> UpdateProfileState.Error(e) }))
                }
            is LoginAction.CompleteSignup ->
                request({ updateProfile(action.userId, action.json) }) {
                    copy(updateUserState = it.map(UpdateUserState.Loading, { UpdateUserState.Success }, { e -> UpdateUserState.Error(e) }))
                }
            is LoginAction.SubmitProfile -> submitProfile(action.userId, action.json)
            // The profile is the logged-in user's own; the tenant is the one the API serves.
            is LoginAction.SubmitSignup -> submitProfile(ApplicationLevel.getInstance().userId, action.json)

            // Proceed and Reset behave the same: both set up the session before the user fetch
            // starts and report into loginResult.
            LoginAction.Proceed, LoginAction.Reset -> {
                // goes on with the session the screen has just stored
                ApplicationLevel.getInstance().initializeSession()
                request({ getUser() }) { copy(loginResult = it.toAuth()) }
            }
            // The same as Proceed, but the answer goes to signUpResult.
            LoginAction.Resend -> {
                ApplicationLevel.getInstance().initializeSession()
                request({ getUser() }) { copy(signUpResult = it.toAuth()) }
            }
            // Unlike Proceed and Resend, this does not call initializeSession; the user fetch runs
            // with the session as it already is.
            LoginAction.SocialLoginDone -> request({ getUser() }) { copy(userLoginState = it.toUserState()) }
            LoginAction.Idle -> {
                // Handled results are cleared first, so that no screen acts on one twice.
                state.value = LoginState()
                request({ getUser() }) {
                    // One fetch fills two fields. phoneLoginState gets an Error on failure, while
                    // signup maps a failure to Idle, so a screen watching only signup never sees
                    // an error.
                    copy(
                        phoneLoginState = it.toUserState(),
                        signup = it.map(SignupState.Loading, { b -> SignupState.Success(b.orEmpty()) }, { SignupState.Idle })
                    )
                }
            }
            // Success and OtpLoginSuccess fetch the same user but fill different fields.
            LoginAction.Success -> request({ getUser() }) { copy(userDetailsState = it.toUserDetails()) }
            LoginAction.OtpLoginSuccess -> request({ getUser() }) { copy(otpUserDetailsState = it.toUserDetails()) }
            LoginAction.FetchUserProfile -> request({ getUser() }) {
                // A failed profile fetch shows as Idle, not as an error.
                copy(userProfile = it.map(SignupState.Loading, { b -> SignupState.Success(b.orEmpty()) }, { SignupState.Idle }))
            }
        }
    }

    /**
     * Posts [post] of Loading, makes [call] on the API and posts [post] of its answer. Each state
     * holds only the result it reports: the screens act on every result a state holds. Runs on the
     * main thread; Retrofit's suspend calls do their network work off it.
     */
    private fun <T> request(
        call: suspend ApiInterface.() -> NetworkResponse<T, ApiError>,
        post: LoginState.(Answer<T>) -> LoginState
    ) {
        // Set synchronously, so the Loading state is posted before dispatch returns; LiveData's
        // value setter must be called on the main thread.
        state.value = LoginState().post(Answer.Loading)
        viewModelScope.launch {
            // call runs as an extension of the ApiInterface from api, which is why the lambdas in
            // dispatch can name ApiInterface methods directly.
            val response = try {
                api.call()
            } catch (e: Exception) {
                // A failure the call adapter did not turn into an answer still reaches the screen.
                NetworkResponse.Error(ApiError(e.message), 0)
            }
            // When two requests overlap, the one that finishes last overwrites the other's result,
            // because each post is a fresh state.
            state.value = LoginState().post(Answer.Done(response))
        }
    }

    private fun login(email: String?, password: String?, post: LoginState.(Answer<String>) -> LoginState) {
        // The UTM values are read when the action is dispatched; a missing key sends null for that
        // parameter.
        val utm = AppPreferences.getUtmParams2()
        request({ login(email, password, utm["utm_source"], utm["utm_medium"], utm["utm_content"], utm["utm_campaign"]) }, post)
    }

    private fun loginPhone(group: String?, phone: String?, email: String?, post: LoginState.(Answer<String>) -> LoginState) {
        val utm = AppPreferences.getUtmParams2()
        request({ loginPhone(group, phone, email, utm["utm_source"], utm["utm_medium"], utm["utm_content"], utm["utm_campaign"]) }, post)
    }

    /**
     * The ID token and auth code are passed before userId and accessToken, in the order
     * socialLogin takes them, not in the order of this helper's parameters.
     */
    private fun social(
        group: String?, userId: String?, accessToken: String?, idToken: String?, authCode: String?,
        post: LoginState.(Answer<String>) -> LoginState
    ) {
        val utm = AppPreferences.getUtmParams2()
        request({
            socialLogin(group, idToken, authCode, userId, accessToken, utm["utm_source"], utm["utm_medium"], utm["utm_content"], utm["utm_campaign"])
        }, post)
    }

    /**
     * Adds the UTM parameters to the phone OTP request; this helper always sends null as the sixth
     * argument.
     */
    private suspend fun ApiInterface.sendPhoneOtp(
        phone: String?, token: String?, resend: Boolean, loginV4: Boolean, email: String?
    ): NetworkResponse<VerifyEmailPhone, ApiError> {
        val utm = AppPreferences.getUtmParams2()
        return sendOTPPhoneLogin(
            phone, token, resend, loginV4, email, null,
            utm["utm_source"], utm["utm_medium"], utm["utm_content"], utm["utm_campaign"]
        )
    }

    /**
     * ResetPassword and ForgotPassword both come here and share resetPasswordState.
     */
    private fun resetPassword(email: String?) =
        request({ resetPassword(email) }) {
            copy(resetPasswordState = it.map(ResetPasswordState.Loading, { b -> ResetPasswordState.Success(b) }, { e -> ResetPasswordState.Error(e) }))
        }

    /**
     * Used by OtpSubmit and by VerifyOtp without an email; only the code is sent.
     */
    private fun verifyEmailCode(code: String?) =
        request({ verifyOTPEmail(code) }) {
            copy(emailVerifyState = it.map(EmailVerifyState.Loading, { b -> EmailVerifyState.Success(b) }, { e -> EmailVerifyState.Error(e) }))
        }

    /**
     * VerifyOtp with an email and VerifyLoginOtp both come here; VerifyLoginOtp sends no user or
     * flow type.
     */
    private fun verifyEmailOtp(email: String?, code: String?, user: String?, flowType: String?) =
        request({ verifyOTPForEmailSignUp(email, code, user, flowType) }) {
            copy(emailOtpSignInState = it.map(EmailOtpSignInState.Loading, { b -> EmailOtpSignInState.Success(b) }, { e -> EmailOtpSignInState.Error(e) }))
        }

    /** A profile update has no Loading in [VerifyState]: the screen shows no spinner for it. */
    private fun submitProfile(userId: String?, json: String?) =
        request({ updateProfile(userId, json) }) {
            // On Loading the state is returned unchanged. Because request posts a fresh
            // LoginState, the other fields are still cleared, and verifyState stays null until the
            // answer arrives.
            if (it is Answer.Done) copy(verifyState = it.map(null, { VerifyState.Success }, { e -> VerifyState.Error(e) })) else this
        }

    /** Loading, or the API's answer. */
    sealed class Answer<out T> {
        object Loading : Answer<Nothing>()
        class Done<T>(val response: NetworkResponse<T, ApiError>) : Answer<T>()
    }

    /**
     * Maps an Answer onto one screen state type S: success gets the body, which may be null, and
     * error gets a new ApiError built from the response.
     */
    private fun <T, S> Answer<T>.map(loading: S, success: (T?) -> S, error: (ApiError) -> S): S = when (this) {
        Answer.Loading -> loading
        is Answer.Done -> when (val r = response) {
            is NetworkResponse.Success -> success(r.body)
            // The HTTP status (or the network layer's reason code) with the server's error body.
            is NetworkResponse.Error -> error(ApiError(r.body?.message, r.code).also { e -> e.errorBody = r.body })
        }
    }

    /**
     * Turns a null body into a default VerifyEmailPhone, so Success states never hold null.
     */
    private fun VerifyEmailPhone?.orEmpty() = this ?: VerifyEmailPhone()

    /**
     * For String answers, most of these mappers turn a null body into "" with Kotlin's orEmpty;
     * toRegisterState and toSocialSignIn pass null through.
     */
    private fun Answer<String>.toResult() =
        map(ResultState.Loading, { ResultState.Success(it.orEmpty()) }, { ResultState.Error(it) })

    private fun Answer<String>.toAuth() =
        map(AuthState.Loading, { AuthState.Success(it.orEmpty()) }, { AuthState.Error(it) })

    private fun Answer<String>.toOtpState() =
        map(OtpState.Loading, { OtpState.Success(it.orEmpty()) }, { OtpState.Error(it) })

    private fun Answer<String>.toLoginResult() =
        map(LoginResult.Loading, { LoginResult.Success(it.orEmpty()) }, { LoginResult.Error(it) })

    /**
     * Keeps a null body as null in RegisterState.Success.
     */
    private fun Answer<String>.toRegisterState() =
        map(RegisterState.Loading, { RegisterState.Success(it) }, { RegisterState.Error(it) })

    private fun Answer<String>.toSocialLogin() =
        map(SocialLoginResult.Loading, { SocialLoginResult.Success(it.orEmpty()) }, { SocialLoginResult.Error(it) })

    private fun Answer<String>.toSocialSignIn() =
        map(SocialSignInState.Loading, { SocialSignInState.Success(it) }, { SocialSignInState.Error(it) })

    private fun Answer<String>.toUserState() =
        map(UserState.Loading, { UserState.Success(it.orEmpty()) }, { UserState.Error(it) })

    private fun Answer<String>.toUserDetails() =
        map(UserDetailsState.Loading, { UserDetailsState.Success(it.orEmpty()) }, { UserDetailsState.Error(it) })

    /**
     * The VerifyEmailPhone answers use the local orEmpty above, so their Success holds a default
     * object rather than null.
     */
    private fun Answer<VerifyEmailPhone>.toPhoneVerify() =
        map(PhoneVerifyState.Loading, { PhoneVerifyState.Success(it.orEmpty()) }, { PhoneVerifyState.Error(it) })

    private fun Answer<VerifyEmailPhone>.toVerifyOtp() =
        map(VerifyOtpState.Loading, { VerifyOtpState.Success(it.orEmpty()) }, { VerifyOtpState.Error(it) })
}
