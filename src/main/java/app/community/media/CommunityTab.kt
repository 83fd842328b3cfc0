/*
 * Makes the tab constants parcelable by writing each constant's name and reading it back by name.
 */
package app.community.media

import android.os.Parcel
import android.os.Parcelable

/**
 * The community list to show: search, mentions or bookmarks.
 */
enum class CommunityTab : Parcelable {
    SEARCH, MENTIONS, BOOKMARKS;

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Renaming a constant breaks reading parcels written with the old name.
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CommunityTab> = object : Parcelable.Creator<CommunityTab> {
            override fun createFromParcel(parcel: Parcel): CommunityTab =
                valueOf(parcel.readString()!!)

            override fun newArray(size: Int): Array<CommunityTab?> = arrayOfNulls(size)
        }
    }
}
