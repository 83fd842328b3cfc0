package com.galridex.reader.onboarding.mvi

/**
 * The login answer of the API (email/password, OTP, social or token login), as the onboarding
 * screens read it. Every field is nullable: each login kind sends its own subset.
 */
data class LoginModel(
    val userId: String? = null,
    val userName: String? = null,
    val userEmail: String? = null,
    val email: String? = null,
    val socialEmail: String? = null,
    val fname: String? = null,
    val firstName: String? = null,
    val fullName: String? = null,
    val phone: String? = null,
    val userPhone: String? = null,
    val avatarUrl: String? = null,
    val groupId: String? = null,
    val userType: String? = null,
    val orgId: String? = null,
    val orgName: String? = null,
    val orgUserId: String? = null,
    val authToken: String? = null,
    val token: String? = null,
    val userToken: String? = null,
    val accessToken: String? = null,
    val loginToken: String? = null,
    val sessionId: String? = null,
    val isNewUser: Boolean? = null,
    val newUser: Boolean? = null,
    val phoneOtpLoginUnverified: Boolean? = null
)
