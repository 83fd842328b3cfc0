package data.remote

/**
 * What the onboarding screens (login, email/phone login, sign-up, custom fields) render: the
 * latest result of each kind of request, or null while that request was never made. One screen
 * reads only the results of the requests it dispatches.
 */
data class LoginState(
    // LoginActivity
    val userLoginState: UserState? = null,
    val phoneLoginState: UserState? = null,
    val registerState: RegisterState? = null,
    val socialLoginState: SocialLoginResult? = null,
    val socialLoginOtpState: SocialLoginResult? = null,
    val otpState: PhoneOtpState? = null,
    val signupState: GoogleState? = null,

    // EmailPhoneLoginActivity
    val loginResult: AuthState? = null,
    val signUpResult: AuthState? = null,
    val loginResponse: ResultState? = null,
    val loginModelState: ResultState? = null,
    val googleLoginResult: ResultState? = null,
    val resetPasswordState: ResetPasswordState? = null,
    val verifyState: VerifyState? = null,
    val otpSendState: OtpSendState? = null,
    val otpSendResult: OtpSendState? = null,
    val otpRequestState: OtpRequestState? = null,
    val phoneVerifyState: PhoneVerifyState? = null,
    val phoneVerifyResult: PhoneVerifyState? = null,
    val emailVerifyState: EmailVerifyState? = null,
    val otpInputState: OtpInputState? = null,
    val emailOtpSignInState: EmailOtpSignInState? = null,
    val socialSignInState: SocialSignInState? = null,

    // CreateNewAccountActivity (and EmailPhoneLoginActivity's email OTP sign-up)
    val emailOtpState: EmailOtpState? = null,
    val emailVerificationState: EmailVerificationState? = null,
    val otpLoginState: LoginResult? = null,
    val emailLoginState: LoginResult? = null,
    val signUpState: RegisterState? = null,
    val userDetailsState: UserDetailsState? = null,
    val otpUserDetailsState: UserDetailsState? = null,
    val updateUserState: UpdateUserState? = null,
    val phoneOtpState: VerifyOtpState? = null,
    val phoneEmailOtpState: VerifyOtpState? = null,

    // CustomFieldsActivity
    val signup: SignupState? = null,
    val userProfile: SignupState? = null,
    val otpSend: OtpState? = null,
    val verifiedLogin: OtpState? = null,
    val passwordLogin: OtpState? = null,
    val register: RegisterState? = null,
    val saveFields: RegisterState? = null,
    val updateProfile: UpdateProfileState? = null,
)
