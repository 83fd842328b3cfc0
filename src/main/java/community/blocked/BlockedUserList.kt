package community.blocked

import android.os.Parcel
import android.os.Parcelable
import com.galridex.reader.community.BlockedUser
import java.util.ArrayList

class BlockedUserList() : ArrayList<BlockedUser>(), Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    // Only a marker int is written; the list entries are not parcelled.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<BlockedUserList> {
        override fun createFromParcel(parcel: Parcel): BlockedUserList {
            // Consumes the single marker int, so the rebuilt list is always empty.
            parcel.readInt()
            return BlockedUserList()
        }

        override fun newArray(size: Int): Array<BlockedUserList?> {
            return arrayOfNulls(size)
        }
    }
}
