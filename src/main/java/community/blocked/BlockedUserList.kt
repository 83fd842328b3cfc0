package community.blocked

import android.os.Parcel
import android.os.Parcelable
import com.galridex.reader.community.BlockedUser
import java.util.ArrayList

class BlockedUserList() : ArrayList<BlockedUser>(), Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    // A marker int is written, followed by the list entries.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
        parcel.writeList(this)
    }

    companion object CREATOR : Parcelable.Creator<BlockedUserList> {
        override fun createFromParcel(parcel: Parcel): BlockedUserList {
            // Consumes the marker int, then reads the list entries back.
            parcel.readInt()
            val list = BlockedUserList()
            parcel.readList(list, BlockedUser::class.java.classLoader)
            return list
        }

        override fun newArray(size: Int): Array<BlockedUserList?> {
            return arrayOfNulls(size)
        }
    }
}
