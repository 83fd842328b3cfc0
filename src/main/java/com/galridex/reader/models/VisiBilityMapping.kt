/*
 * Maps the logged-in and logged-out Android JSON keys to optional BotDetail values.
 */
package com.galridex.reader.models

import com.google.gson.annotations.SerializedName

data class VisiBilityMapping(
    @SerializedName("android_logged_in")val androidLoggedIn: BotDetail? = null,
    @SerializedName("android_logged_out")val androidLoggedOut: BotDetail? = null
)
