// Stand-in for Cloud Firestore (com.google.firebase.firestore): write options, listener types and errors.
package com.google.firebase.firestore

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        internal val OVERWRITE = SetOptions(false)

        /** Keeps the fields a write does not name. */
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

enum class MetadataChanges { EXCLUDE, INCLUDE }

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/**
 * It has no error code, unlike Firestore's exception, which carries one.
 */
class FirebaseFirestoreException(message: String) : Exception(message)
