package com.galridex.reader.onboarding.mvi.models

/**
 * One field of a form the organisation defines: a profile field (sign-up, custom fields screen)
 * or a billing field. [type] is "text", "number", "date", "radio", "list", "file" or "phone".
 */
data class UserProfileField(
    var name: String? = null,
    var key: String? = null,
    var type: String? = null,
    var label: String? = null,
    var value: String? = null,
    var listValues: List<String>? = null,
    var options: List<String>? = null,
    var required: Boolean? = null,
    var compulsory: Boolean? = null,
    var display: Boolean? = null,
    var requiredAtSignup: Boolean? = null,
    var requiredAtCheckout: Boolean? = null,
    var isPrimary: Boolean? = null,
    var isEditable: Boolean? = null,
    var isEnabled: Boolean? = null,
    var isValidated: Boolean? = null
)
