package com.galridex.reader.onboarding.mvi.models

/**
 * The parts of the organisation's config (the "response" object) that the forms are built from:
 * the profile fields asked at sign-up and the fields of the billing form.
 */
data class OrgModel(
    var userProfileFields: MutableList<UserProfileField>? = null,
    var fields: MutableList<UserProfileField>? = null
)
