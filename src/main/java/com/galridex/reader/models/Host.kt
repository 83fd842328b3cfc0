package com.galridex.reader.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A host of a live session: name, designation, bio and photo. */
@Parcelize
data class Host(
    val name: String? = null,
    val designation: String? = null,
    val bio: String? = null,
    val profilePicPath: String? = null
) : Parcelable
