package com.galridex.reader.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** The value a store filter groups items by (the "_id" of a [VerticalFilter]). */
@Parcelize
data class Id(
    @SerializedName("galridex:resource.galridex:filter1") val galridexResourceGalridexFilter1: String? = null
) : Parcelable
