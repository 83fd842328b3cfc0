package com.galridex.reader.onboarding.mvi.models

/**
 * The user JSON the API answers after a sign-up, an OTP or a social login: the parts the
 * onboarding screens read.
 */
data class UserModel(
    val email: String? = null,
    val fname: String? = null,
    val loginToken: String? = null,
    val dummyEmail: Boolean? = null,
    val signUp: Boolean? = null
)
