/*
 * Holds a JSON reply that Gson maps into nullable properties, such as a success flag, a message,
 * an OTP, an OTP login token, an attempt count and a list of users.
 */
package com.galridex.reader.onboarding.mvi

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so any key missing from the JSON leaves its property null; the
 * JSON key "response" fills success.
 */
data class VerifyEmailPhone(
    @SerializedName("response") val success: Boolean? = null,
    @SerializedName("message") var message: String? = null,
    @SerializedName("unique") var unique: Boolean? = null,
    @SerializedName("otpLoginToken") var otpLoginToken: String? = null,
    @SerializedName("otp") var otp: String? = null,
    @SerializedName("attempts") var attempts: Int? = null,
    @SerializedName("multipleUsers") val multipleUsers: List<String>? = null,
    @SerializedName("phoneOTPLoginUnverified") var phoneOTPLoginUnverified: Boolean? = null,
    @SerializedName("flow") var flow: String? = null,
)
