/*
 * Holds one filter option with its count and id from JSON, plus a selection flag.
 */
package com.galridex.reader.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * isSelected is a var, so selection can be toggled in place after parsing.
 */
@Parcelize
data class VerticalFilter(
        @SerializedName("count") val count: Int? = null,
        @SerializedName("_id") val id: Id? = null,
        var isSelected: Boolean = false
) : Parcelable
