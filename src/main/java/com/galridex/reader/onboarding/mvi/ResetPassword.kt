package com.galridex.reader.onboarding.mvi

/** The answer to a password-reset request: the message to show the user. */
data class ResetPassword(var message: String? = null)
