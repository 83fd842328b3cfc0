/*
 * Gives each kind of onboarding request its own small sealed family. A screen's when over one
 * family is therefore exhaustive, and a result of one kind cannot be passed where another is
 * expected, even when two families have the same shape. Loading and other payload-free variants
 * are objects, one shared instance each; the rest are data classes compared by value. The families
 * differ where their screens differ: some Success payloads are nullable, VerifyState has no
 * Loading, SignupState has Idle instead of Error, and UpdateUserState and UpdateProfileState
 * succeed with no payload. LoginState keeps one nullable value of these per request.
 */
package data.remote

import com.galridex.reader.onboarding.mvi.EmailSignUpResponse
import com.galridex.reader.onboarding.mvi.ResetPassword
import com.galridex.reader.onboarding.mvi.VerifyEmailPhone
import com.galridex.reader.retrofit.ApiError

/*
 * The results the onboarding screens render, one sealed class per kind of request. Each is
 * Loading while the request runs, then Success with the server's answer or Error with the failure
 * (code = HTTP status, errorBody = the server's parsed error: code, type, message). The variants
 * of each class are exactly those its screens handle. Raw JSON answers are Strings.
 */

/** A user JSON (getUser) for LoginActivity. */
sealed class UserState {
    /**
     * A single shared instance, so every UserState.Loading is the same object and equal to any
     * other.
     */
    object Loading : UserState()
    data class Success(val data: String) : UserState()
    /**
     * Keeps the whole ApiError, leaving the screen to pick out its status code or parsed body.
     */
    data class Error(val error: ApiError) : UserState()
}

/** A sign-up answer for LoginActivity's social sign-up: the created user JSON. */
sealed class GoogleState {
    object Loading : GoogleState()
    /**
     * Nullable, unlike UserState.Success, so a sign-up can count as a success with no user JSON,
     * and the screen must handle data being null.
     */
    data class Success(val data: String?) : GoogleState()
    data class Error(val error: ApiError) : GoogleState()
}

/** A social login answer (LoginModel JSON). */
sealed class SocialLoginResult {
    object Loading : SocialLoginResult()
    data class Success(val data: String) : SocialLoginResult()
    data class Error(val error: ApiError) : SocialLoginResult()
}

/** The answer to an OTP request sent from the login screen. */
sealed class PhoneOtpState {
    object Loading : PhoneOtpState()
    /**
     * Carries the OTP challenge already parsed into VerifyEmailPhone rather than raw JSON.
     */
    data class Success(val data: VerifyEmailPhone) : PhoneOtpState()
    data class Error(val error: ApiError) : PhoneOtpState()
}

/** A user JSON (getUser) after a login or sign-up in EmailPhoneLoginActivity. */
sealed class AuthState {
    object Loading : AuthState()
    data class Success(val data: String) : AuthState()
    data class Error(val error: ApiError) : AuthState()
}

/** A login answer (LoginModel JSON) in EmailPhoneLoginActivity. */
sealed class ResultState {
    object Loading : ResultState()
    data class Success(val data: String) : ResultState()
    data class Error(val error: ApiError) : ResultState()
}

/**
 * The answer to a password reset request; Success may hold a null ResetPassword, so readers must
 * check it before use.
 */
sealed class ResetPasswordState {
    object Loading : ResetPasswordState()
    data class Success(val data: ResetPassword?) : ResetPasswordState()
    data class Error(val error: ApiError) : ResetPasswordState()
}

/** A profile update that finishes a phone verification. */
sealed class VerifyState {
    /**
     * Has no Loading variant: a screen reading verifyState sees only null before the update, then
     * Success or Error. Success is an object with no payload.
     */
    object Success : VerifyState()
    data class Error(val error: ApiError) : VerifyState()
}

/**
 * The answer to an OTP send, with the challenge in Success; LoginState uses this one family for
 * two separate fields, otpSendState and otpSendResult.
 */
sealed class OtpSendState {
    object Loading : OtpSendState()
    data class Success(val data: VerifyEmailPhone) : OtpSendState()
    data class Error(val error: ApiError) : OtpSendState()
}

/**
 * Same shape as OtpSendState but a distinct type, so a when over it cannot be mixed up with an OTP
 * send result.
 */
sealed class OtpRequestState {
    object Loading : OtpRequestState()
    data class Success(val data: VerifyEmailPhone) : OtpRequestState()
    data class Error(val error: ApiError) : OtpRequestState()
}

/** A phone OTP check: whether the phone is unique or shared by several accounts. */
sealed class PhoneVerifyState {
    object Loading : PhoneVerifyState()
    data class Success(val data: VerifyEmailPhone) : PhoneVerifyState()
    data class Error(val error: ApiError) : PhoneVerifyState()
}

/** An email verification code check. */
sealed class EmailVerifyState {
    object Loading : EmailVerifyState()
    /**
     * data may be null, unlike PhoneVerifyState.Success, so a successful check can arrive without
     * a parsed VerifyEmailPhone.
     */
    data class Success(val data: VerifyEmailPhone?) : EmailVerifyState()
    data class Error(val error: ApiError) : EmailVerifyState()
}

/** An email verification code sent. */
sealed class OtpInputState {
    object Loading : OtpInputState()
    data class Success(val data: VerifyEmailPhone?) : OtpInputState()
    data class Error(val error: ApiError) : OtpInputState()
}

/** An email OTP sent for a sign-up. */
sealed class EmailOtpState {
    object Loading : EmailOtpState()
    /**
     * The field is named response here, not data as in most other families.
     */
    data class Success(val response: VerifyEmailPhone) : EmailOtpState()
    data class Error(val error: ApiError) : EmailOtpState()
}

/** The answer to an email OTP sign-up or sign-in. */
sealed class EmailOtpSignInState {
    object Loading : EmailOtpSignInState()
    data class Success(val data: EmailSignUpResponse?) : EmailOtpSignInState()
    data class Error(val error: ApiError) : EmailOtpSignInState()
}

/** A sign-up that the user then logs in after. */
sealed class SocialSignInState {
    object Loading : SocialSignInState()
    data class Success(val data: String?) : SocialSignInState()
    data class Error(val error: ApiError) : SocialSignInState()
}

/** The answer to an email OTP sign-up request (JSON with "response" and "message"). */
sealed class EmailVerificationState {
    object Loading : EmailVerificationState()
    data class Success(val response: String) : EmailVerificationState()
    data class Error(val error: ApiError) : EmailVerificationState()
}

/** A login answer (LoginModel JSON) in CreateNewAccountActivity. */
sealed class LoginResult {
    object Loading : LoginResult()
    data class Success(val response: String) : LoginResult()
    data class Error(val error: ApiError) : LoginResult()
}

/** A sign-up answer: the created user JSON. */
sealed class RegisterState {
    object Loading : RegisterState()
    data class Success(val response: String?) : RegisterState()
    data class Error(val error: ApiError) : RegisterState()
}

/** A profile update in CreateNewAccountActivity. */
sealed class UpdateUserState {
    object Loading : UpdateUserState()
    /**
     * An object: a successful update carries nothing beyond the fact that it finished.
     */
    object Success : UpdateUserState()
    data class Error(val error: ApiError) : UpdateUserState()
}

/** A user JSON (getUser) in CreateNewAccountActivity. */
sealed class UserDetailsState {
    object Loading : UserDetailsState()
    data class Success(val response: String) : UserDetailsState()
    data class Error(val error: ApiError) : UserDetailsState()
}

/** A phone OTP sent for a sign-up; the answer carries the OTP challenge. */
sealed class VerifyOtpState {
    object Loading : VerifyOtpState()
    data class Success(val response: VerifyEmailPhone) : VerifyOtpState()
    data class Error(val error: ApiError) : VerifyOtpState()
}

/** A login answer (LoginModel JSON) in CustomFieldsActivity. */
sealed class OtpState {
    object Loading : OtpState()
    data class Success(val response: String) : OtpState()
    data class Error(val error: ApiError) : OtpState()
}

/** A user JSON (getUser) in CustomFieldsActivity; a failed fetch goes back to Idle. */
sealed class SignupState {
    /**
     * With no Error variant, Idle is the only value that is neither loading nor success, and no
     * ApiError is kept for the screen to show.
     */
    object Idle : SignupState()
    object Loading : SignupState()
    data class Success(val response: String) : SignupState()
}

/** A profile update in CustomFieldsActivity. */
sealed class UpdateProfileState {
    object Loading : UpdateProfileState()
    /**
     * Like UpdateUserState.Success, carries no payload, so the screen learns only that the update
     * finished.
     */
    object Success : UpdateProfileState()
    data class Error(val error: ApiError) : UpdateProfileState()
}
