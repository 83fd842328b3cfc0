// Stand-in for Cloud Firestore (com.google.firebase.firestore): sentinel values resolved by the in-memory store on write.
package com.google.firebase.firestore

sealed class FieldValue {
    /**
     * Snapshots see the local time at once, not Firestore's pending null.
     */
    internal object ServerTimestamp : FieldValue()

    internal class Increment(val operand: Number) : FieldValue()

    companion object {
        /** Resolved to the write's time. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        /** Adds to the stored number (a missing field counts as 0). */
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)
    }
}
