// Stand-in for Cloud Firestore (com.google.firebase.firestore): queries and collections of the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** An immutable query over one collection; each call returns a narrowed copy. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    internal val filters: List<Pair<String, Any?>> = emptyList(),
    internal val orders: List<Pair<String, Direction>> = emptyList(),
    internal val limit: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, path, filters + (field to value), orders, limit)

    @JvmOverloads
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, path, filters, orders + (field to direction), limit)

    fun limit(limit: Long): Query = Query(firestore, path, filters, orders, limit)

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        addSnapshotListener(MetadataChanges.EXCLUDE, listener)

    /** Local writes are applied at once, so metadata-only changes never happen here. */
    fun addSnapshotListener(
        metadataChanges: MetadataChanges,
        listener: EventListener<QuerySnapshot>
    ): ListenerRegistration = firestore.listen({ firestore.run(this) }) { result, previous ->
        val docs = result.map { QueryDocumentSnapshot(DocumentReference(firestore, "$path/${it.first}"), it.second) }
        listener.onEvent(QuerySnapshot(this, docs, changes(previous ?: emptyList(), result, docs)), null)
    }

    private fun changes(
        old: List<Pair<String, Map<String, Any?>>>,
        new: List<Pair<String, Map<String, Any?>>>,
        docs: List<QueryDocumentSnapshot>
    ): List<DocumentChange> {
        val result = mutableListOf<DocumentChange>()
        val oldIds = old.map { it.first }
        val newIds = new.map { it.first }
        old.forEachIndexed { index, (id, fields) ->
            if (id !in newIds) result.add(
                DocumentChange(
                    DocumentChange.Type.REMOVED,
                    QueryDocumentSnapshot(DocumentReference(firestore, "$path/$id"), fields), index, -1
                )
            )
        }
        new.forEachIndexed { index, (id, fields) ->
            val oldIndex = oldIds.indexOf(id)
            when {
                oldIndex < 0 -> result.add(DocumentChange(DocumentChange.Type.ADDED, docs[index], -1, index))
                // A document that only moved because others came or went is reported as MODIFIED
                // here, whereas Firestore reports only changed documents.
                old[oldIndex].second != fields || oldIndex != index ->
                    result.add(DocumentChange(DocumentChange.Type.MODIFIED, docs[index], oldIndex, index))
            }
        }
        return result
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val reference = document(firestore.newId())
        reference.set(data)
        // The Task is already complete, unlike Firestore's, which completes after the server
        // write.
        return Tasks.forResult(reference)
    }
}
