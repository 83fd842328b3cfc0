/*
 * Holds one testimonial parsed by Gson from the JSON keys named in its annotations, and is
 * Parcelable so it can travel between Android components.
 */
package com.galridex.reader.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Every field defaults to null, so absent keys stay null.
 */
@Parcelize
data class Testimonial(
        @SerializedName("designation")
        val designation: String? = null,
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("profilePicPath")
        val profilePicPath: String? = null,
        @SerializedName("testimonial")
        val testimonial: String? = null
) : Parcelable
