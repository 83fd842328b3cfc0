package com.galridex.reader.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** An offer of the store: its image and the link it opens. */
@Parcelize
data class StoreOffersItem(val imageUrl: String? = null, val url: String? = null) : Parcelable
