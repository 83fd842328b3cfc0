package com.galridex.reader.onboarding.mvi

/**
 * The answer to an email-OTP sign-up verification (ApiInterface.verifyOTPForEmailSignUp): whether
 * the code was right and, if so, the session of the user it signed in or up.
 */
class EmailSignUpResponse(
    val success: Boolean? = null,
    val userId: String? = null,
    val authToken: String? = null,
    val loginToken: String? = null,
    val userName: String? = null,
    val groupId: String? = null,
    val userPhone: String? = null,
    val avatarUrl: String? = null,
    val email: String? = null,
    val signUp: Boolean? = null,
)
