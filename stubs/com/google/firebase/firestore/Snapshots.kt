// Stand-in for Cloud Firestore (com.google.firebase.firestore): snapshots the in-memory store hands to listeners.
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?
) {
    val id: String get() = reference.id

    /** Writes are applied locally at once, so nothing is ever pending or read from a cache. */
    val metadata: SnapshotMetadata = SnapshotMetadata()

    open val data: Map<String, Any?>? get() = fields

    fun exists(): Boolean = fields != null

    /**
     * Only a top-level key is read, whereas Firestore also follows dotted paths such as "a.b" into
     * nested maps.
     */
    fun get(field: String): Any? = fields?.get(field)

    fun <T> toObject(valueType: Class<T>): T? = fields?.let { CustomClassMapper.toObject(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields) {
    override val data: Map<String, Any?> = fields
}

class QuerySnapshot internal constructor(
    val query: Query,
    val documents: List<DocumentSnapshot>,
    val documentChanges: List<DocumentChange>
) : Iterable<QueryDocumentSnapshot> {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> =
        documents.filterIsInstance<QueryDocumentSnapshot>().iterator()
}

class DocumentChange internal constructor(
    val type: Type,
    val document: QueryDocumentSnapshot,
    val oldIndex: Int,
    val newIndex: Int
) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class SnapshotMetadata internal constructor() {
    fun hasPendingWrites(): Boolean = false

    fun isFromCache(): Boolean = false
}
