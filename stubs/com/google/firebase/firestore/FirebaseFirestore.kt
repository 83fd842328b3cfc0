// Stand-in for Cloud Firestore (com.google.firebase.firestore): an in-memory store in this process.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.firebase.Timestamp
import java.util.UUID

/**
 * Keeps every document in memory, runs queries (filters, ordering, limits) and delivers snapshots
 * to listeners on the main thread: once when a listener is added, then after each write that
 * changes what the listener sees.
 */
class FirebaseFirestore private constructor() {

    /** Collection path -> document id -> fields, in insertion order. */
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val watches = mutableListOf<Watch<*>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /**
     * Ids are 20 lowercase hex digits, unlike Firestore's 20-character mixed-case alphanumeric
     * ids.
     */
    internal fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(20)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) {
        collections[parentOf(path)]?.get(idOf(path))
    }

    /** Writes the document (replacing it, or merging top-level fields), then notifies listeners. */
    internal fun write(path: String, data: Map<String, Any?>, merge: Boolean) {
        synchronized(this) {
            val docs = collections.getOrPut(parentOf(path)) { LinkedHashMap() }
            val old = docs[idOf(path)]
            val fields = LinkedHashMap<String, Any?>()
            // A nested map in the data replaces the stored one whole, while Firestore's merge
            // combines nested maps key by key.
            if (merge && old != null) fields.putAll(old)
            for ((key, value) in data) fields[key] = resolve(value, if (merge) old?.get(key) else null)
            docs[idOf(path)] = fields
            watches.forEach { it.refresh() }
        }
    }

    internal fun run(query: Query): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        var docs = collections[query.path]?.entries?.map { it.key to it.value } ?: emptyList()
        for ((field, value) in query.filters) {
            docs = docs.filter { (_, fields) -> fields.containsKey(field) && compareValues(fields[field], value) == 0 }
        }
        // Like Firestore, ordering by a field leaves out documents that lack it.
        for ((field, _) in query.orders) docs = docs.filter { (_, fields) -> fields.containsKey(field) }
        docs = docs.sortedWith { a, b ->
            for ((field, direction) in query.orders) {
                val c = compareValues(a.second[field], b.second[field])
                if (c != 0) return@sortedWith if (direction == Query.Direction.DESCENDING) -c else c
            }
            a.first.compareTo(b.first)
        }
        query.limit?.let { docs = docs.take(it.toInt()) }
        docs
    }

    internal fun <T> listen(evaluate: () -> T, deliver: (T, T?) -> Unit): ListenerRegistration = synchronized(this) {
        val watch = Watch(evaluate, deliver)
        watches.add(watch)
        watch.refresh()
        watch
    }

    /**
     * Inside a nested map or list, an increment always counts from 0 here, since old is passed as
     * null.
     */
    private fun resolve(value: Any?, old: Any?): Any? = when (value) {
        is FieldValue.ServerTimestamp -> Timestamp.now()
        is FieldValue.Increment -> add(old as? Number, value.operand)
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> value.entries.associate { it.key.toString() to resolve(it.value, null) }
        is List<*> -> value.map { resolve(it, null) }
        is java.util.Date -> Timestamp(value)
        else -> value
    }

    private fun add(old: Number?, operand: Number): Number =
        if ((old == null || old is Long) && operand is Long) (old?.toLong() ?: 0L) + operand
        else (old?.toDouble() ?: 0.0) + operand.toDouble()

    /** A registered listener with the last result it was given. */
    private inner class Watch<T>(
        private val evaluate: () -> T,
        private val deliver: (T, T?) -> Unit
    ) : ListenerRegistration {
        private var last: T? = null
        private var delivered = false
        private var active = true

        fun refresh() {
            val result = evaluate()
            if (delivered && result == last) return
            val previous = last
            last = result
            delivered = true
            mainHandler.post { if (active) deliver(result, previous) }
        }

        override fun remove() {
            synchronized(this@FirebaseFirestore) {
                active = false
                watches.remove(this)
            }
        }
    }

    companion object {
        private var instance: FirebaseFirestore? = null

        /**
         * No FirebaseApp is needed here, while Firestore's getInstance throws when the default app
         * has not been initialized.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore = instance ?: FirebaseFirestore().also { instance = it }

        internal fun parentOf(path: String) = path.substringBeforeLast('/', "")

        internal fun idOf(path: String) = path.substringAfterLast('/')

        /** Firestore's order across types: null, booleans, numbers, timestamps, strings, others. */
        internal fun compareValues(a: Any?, b: Any?): Int {
            val rank = rankOf(a).compareTo(rankOf(b))
            if (rank != 0) return rank
            return when (a) {
                null -> 0
                is Boolean -> a.compareTo(b as Boolean)
                is Number -> a.toDouble().compareTo((b as Number).toDouble())
                is Timestamp -> a.compareTo(b as Timestamp)
                is String -> a.compareTo(b as String)
                else -> if (a == b) 0 else a.toString().compareTo(b.toString())
            }
        }

        private fun rankOf(value: Any?) = when (value) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Timestamp -> 3
            is String -> 4
            else -> 5
        }
    }
}
