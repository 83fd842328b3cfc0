// Stand-in for Cloud Firestore (com.google.firebase.firestore): documents of the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    val path: String
) {
    val id: String get() = FirebaseFirestore.idOf(path)

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    @JvmOverloads
    fun set(data: Map<String, Any?>, options: SetOptions = SetOptions.OVERWRITE): Task<Void> {
        firestore.write(path, data, options.merge)
        // The returned Task is already complete, whereas Firestore's completes only once the
        // server acknowledges the write.
        return Tasks.forResult<Void>(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        addSnapshotListener(MetadataChanges.EXCLUDE, listener)

    /** Local writes are applied at once, so metadata-only changes never happen here. */
    fun addSnapshotListener(
        metadataChanges: MetadataChanges,
        listener: EventListener<DocumentSnapshot>
    ): ListenerRegistration = firestore.listen({ firestore.read(path) }) { fields, _ ->
        listener.onEvent(DocumentSnapshot(this, fields), null)
    }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path

    override fun hashCode() = path.hashCode()
}
