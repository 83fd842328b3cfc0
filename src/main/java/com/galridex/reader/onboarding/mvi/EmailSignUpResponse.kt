package com.galridex.reader.onboarding.mvi

/**
 * The answer to an email-OTP sign-up verification (ApiInterface.verifyOTPForEmailSignUp). No
 * field of it is read yet.
 */
class EmailSignUpResponse
