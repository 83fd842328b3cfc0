/*
 * Models every onboarding request as one subtype of a sealed class, so a when over LoginAction can
 * cover all cases without an else branch, and the compiler flags any new subtype left unhandled.
 * Requests that carry inputs are data classes, which compare by value and print their fields.
 * Requests that carry none are objects, one shared instance each. Almost every field is a nullable
 * String, so screens can pass raw, unchecked input and the receiver must cope with null. Defaulted
 * parameters let a caller name only the flags it needs, as in RequestOtp(phone, resend = true).
 */
package data.remote

/**
 * What the onboarding screens ask [EmailPhoneLoginViewModel] to do. Each action is one request to
 * the app's API; its answer lands in the [LoginState] result the screen that sends it reads.
 */
sealed class LoginAction {

    // ---- email and password login ----

    /** Email/password login (email login screen) -> loginModelState. */
    data class EmailPassword(val email: String?, val password: String?) : LoginAction()

    /** Email/password check in the account flow; answers with an OTP challenge -> otpSendState. */
    data class CheckEmail(val email: String?, val password: String?) : LoginAction()

    /** Email/password login after a sign-up (email OTP or social screens) -> loginModelState. */
    data class PasswordLogin(val email: String?, val password: String?) : LoginAction()

    /** Email/password login after saving custom fields -> passwordLogin. */
    data class EmailPasswordLogin(val email: String?, val password: String?) : LoginAction()

    /** Email/password login after a sign-up form -> emailLoginState. */
    data class EmailSignup(val email: String?, val password: String?) : LoginAction()

    /**
     * Either an email/password login (custom fields) -> otpSend, or, given only a sign-up JSON, the
     * sign-up of a new social user (login screen) -> signupState.
     */
    class EmailLogin private constructor(
        val email: String?,
        val password: String?,
        val signupJson: String?
    ) : LoginAction() {
        /**
         * Builds the email and password form; here signupJson is always null. The primary
         * constructor is private, so only this form and the one-argument form below can be built,
         * and email/password and a sign-up JSON are never set together. A receiver that branches
         * on signupJson being non-null must still expect EmailLogin(null), which leaves all three
         * fields null. EmailLogin is a plain class, not a data class, so two instances with the
         * same email and password are not equal, and they have no copy or destructuring.
         */
        constructor(email: String?, password: String?) : this(email, password, null)
        /**
         * Builds the sign-up form, where email and password are always null. Kotlin resolves a
         * single argument to this constructor, so EmailLogin(json) gives email = null, password =
         * null and signupJson = json, while EmailLogin(a, b) uses the two-argument constructor
         * above. Because the primary constructor is private, no caller can set signupJson together
         * with an email or password, and neither form can be changed after it is built.
         */
        constructor(signupJson: String?) : this(null, null, signupJson)
    }

    /** Asks for a password reset mail -> resetPasswordState. */
    data class ResetPassword(val email: String?) : LoginAction()

    /** Password reset from the resend/forgot link; the mail goes to [username] -> resetPasswordState. */
    data class ForgotPassword(
        val identifier: String?,
        val siteId: String?,
        val isLogin: Boolean,
        val resendRequested: Boolean,
        val username: String?
    ) : LoginAction()

    // ---- phone OTP ----

    /** Login screen: sends an OTP to a phone or an email -> otpState. */
    data class RequestOtp(
        val phoneNumber: String?,
        val appId: String? = null,
        val isOtpLogin: Boolean = false,
        val resend: Boolean = false,
        val email: String? = null,
        val isLoginV2: Boolean = false
    ) : LoginAction()

    /**
     * Sends an OTP to [identifier]; with [password] (password sign-up) the sign-up OTP endpoint is
     * used -> otpRequestState, or otpSendResult for a resend.
     */
    data class Login(
        val identifier: String?,
        val siteId: String?,
        val isLogin: Boolean = false,
        val resendRequested: Boolean = false,
        val username: String? = null,
        val password: String? = null
    ) : LoginAction()

    /** Checks the OTP typed for [phone] -> phoneVerifyState. */
    data class ResendOtp(val phone: String?, val domain: String?, val code: String?) : LoginAction()

    /** Checks the OTP typed for [phoneNumber] in the given flow -> phoneVerifyResult. */
    data class SendLoginOtp(
        val phoneNumber: String?,
        val domain: String?,
        val otp: String?,
        val mode: String?
    ) : LoginAction()

    /** Logs in with a verified phone (group [method], e.g. "otp") -> loginResponse. */
    data class SubmitOtp(val method: String?, val phone: String?, val email: String? = null) : LoginAction()

    /** Logs in with a verified phone after sign-up fields were saved -> verifiedLogin. */
    data class OtpLogin(val method: String?, val phone: String?, val email: String?) : LoginAction()

    /** Logs in with a verified phone after a sign-up form -> otpLoginState. */
    data class OtpSignup(val method: String?, val phone: String?, val email: String?) : LoginAction()

    /** Sign-up form: sends a sign-up OTP to a phone -> phoneOtpState, or to an email -> emailOtpState. */
    data class EmailOtp(
        val phone: String?,
        val token: String?,
        val isOtpLogin: Boolean,
        val resend: Boolean,
        val email: String?,
        val password: String? = null,
        val isPhoneSignup: Boolean = true,
        val flowType: String? = null
    ) : LoginAction()

    /** Sign-up form: sends a login OTP to a phone -> phoneEmailOtpState. */
    data class PhoneEmailOtp(
        val phone: String?,
        val token: String?,
        val isOtpLogin: Boolean,
        val resend: Boolean,
        val email: String?,
        val isLoginV2: Boolean
    ) : LoginAction()

    // ---- email codes ----

    /** Sends an email verification code -> otpInputState. */
    data class SendEmailCode(val email: String?, val otpLength: Int? = null) : LoginAction()

    /** Email OTP sign-up or sign-in: sends a code to [email] -> emailVerificationState. */
    data class SignUp(
        val email: String?,
        val phoneNo: String?,
        val lastName: String?,
        val clientIp: String? = null,
        val requestJson: String?
    ) : LoginAction()

    /**
     * Checks an email code: with an email, the email OTP sign-up/sign-in code -> emailOtpSignInState;
     * with the code alone, the email verification code -> emailVerifyState.
     */
    class VerifyOtp(
        val email: String?,
        val otp: String?,
        val user: String? = null,
        val flowType: String? = null
    ) : LoginAction() {
        // Shorthand for the code-only check: VerifyOtp(code) becomes VerifyOtp(null, code), with
        // user and flowType left at their null defaults. A single argument can only match this
        // constructor, because the primary one has no default for otp. The primary constructor
        // stays public, so passing email = null explicitly gives the same form, and a receiver
        // that chooses by email must treat both alike. As a plain class, VerifyOtp compares by
        // identity, so two checks of the same code are distinct values.
        constructor(otp: String?) : this(null, otp)
    }

    /** Checks an email OTP sign-in code -> emailOtpSignInState. */
    data class VerifyLoginOtp(val email: String?, val otp: String?) : LoginAction()

    /** Checks the email verification code -> emailVerifyState. */
    data class OtpSubmit(val code: String?) : LoginAction()

    // ---- social login ----

    /** Social login (Google, Facebook, Kakao) -> socialLoginState (and otpSend). */
    data class SocialLogin(
        val loginType: String? = null,
        val userId: String? = null,
        val accessToken: String? = null,
        val googleIdToken: String? = null,
        val authCode: String? = null
    ) : LoginAction()

    /** Social login of a user who then verifies a phone -> socialLoginOtpState. */
    data class SocialLoginOtp(
        val loginType: String? = null,
        val userId: String? = null,
        val accessToken: String? = null,
        val googleIdToken: String? = null,
        val authCode: String? = null
    ) : LoginAction()

    /** Google login after sign-up fields were saved -> verifiedLogin. */
    data class SocialSignupLogin(
        val loginType: String?,
        val userId: String?,
        val accessToken: String?,
        val googleIdToken: String?,
        val authCode: String?
    ) : LoginAction()

    /** Google login after a sign-up -> googleLoginResult. */
    data class GoogleSignIn(
        val loginType: String?,
        val userId: String?,
        val accessToken: String?,
        val googleIdToken: String?,
        val authCode: String?
    ) : LoginAction()

    /** Google login after a phone was verified -> googleLoginResult. */
    data class GoogleSignInOtp(
        val loginType: String?,
        val userId: String?,
        val accessToken: String?,
        val googleIdToken: String?,
        val authCode: String?
    ) : LoginAction()

    // ---- sign-up and profile (JSON of the user) ----

    /** Signs a social user up (login screen) -> registerState. */
    data class SignupWithSource(val json: String?) : LoginAction()

    /** Signs up from the sign-up form -> signUpState. */
    data class SignUpRequest(val json: String?) : LoginAction()

    /** Signs up with the completed sign-up JSON (input flow) -> registerState. */
    data class Complete(val json: String?) : LoginAction()

    /** Signs up from the custom fields form -> register. */
    data class RegisterUser(val json: String?) : LoginAction()

    /** Signs up with the custom fields of a new user -> saveFields. */
    data class SaveUserFields(val json: String?) : LoginAction()

    /** Signs up with a phone-verified user JSON, to log in after -> socialSignInState. */
    data class SubmitJson(val json: String?) : LoginAction()

    /** Signs up with a phone-verified user JSON (password sign-up), to log in after -> socialSignInState. */
    data class LoginWithToken(val json: String?) : LoginAction()

    /** Updates the user's profile (custom fields) -> updateProfile. */
    data class UpdateProfile(val userId: String?, val json: String?) : LoginAction()

    /** Updates the user's profile (sign-up form completion) -> updateUserState. */
    data class CompleteSignup(val userId: String?, val json: String?) : LoginAction()

    /** Updates the user's profile after a phone verification -> verifyState. */
    data class SubmitProfile(val userId: String?, val json: String?) : LoginAction()

    /** Updates the logged-in user's profile of tenant [domain] with a verified phone -> verifyState. */
    data class SubmitSignup(val domain: String?, val json: String?) : LoginAction()

    // ---- the logged-in user ----

    /** Fetches the user after a login -> loginResult. */
    object Proceed : LoginAction()

    /** Fetches the user after a login, to check the profile is complete -> signUpResult. */
    object Resend : LoginAction()

    /** Fetches the user once a verified phone is known -> loginResult. */
    object Reset : LoginAction()

    /** Fetches the user after a social login -> userLoginState. */
    object SocialLoginDone : LoginAction()

    /** Clears handled results, then fetches the user -> phoneLoginState and signup. */
    object Idle : LoginAction()

    /** Fetches the user after a sign-up form login -> userDetailsState. */
    object Success : LoginAction()

    /** Fetches the user after an OTP login from the sign-up form -> otpUserDetailsState. */
    object OtpLoginSuccess : LoginAction()

    /** Fetches the user after a custom fields login -> userProfile. */
    object FetchUserProfile : LoginAction()
}
