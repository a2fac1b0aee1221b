/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, which no registry here
 * serves): a small in-memory document store that lives as long as the process. Collections and
 * subcollections are paths, add() makes a 20-character id, set/get/update/delete act on one
 * document, queries really filter on equality and order either way (documents without the ordered
 * field are left out, as in Firestore), and snapshot listeners fire at once and again after every
 * write that changes their result. Every call completes at once, on the caller's thread.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()

class FirebaseFirestore private constructor() {
    // collection path -> document id -> fields, in insertion order
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val listeners = CopyOnWriteArrayList<SnapshotListener>()

    fun collection(path: String) = CollectionReference(this, path)

    internal fun read(collection: String): List<DocumentSnapshot> = synchronized(this) {
        collections[collection].orEmpty().map { (id, data) -> DocumentSnapshot(id, data) }
    }

    internal fun read(collection: String, id: String): Map<String, Any?>? = synchronized(this) {
        collections[collection]?.get(id)
    }

    /** Replaces a document with what [edit] makes of it (null deletes it), then refreshes listeners. */
    internal fun write(collection: String, id: String, edit: (Map<String, Any?>?) -> Map<String, Any?>?) {
        synchronized(this) {
            val documents = collections.getOrPut(collection) { LinkedHashMap() }
            val data = edit(documents[id])
            if (data == null) documents.remove(id) else documents[id] = data
        }
        listeners.forEach { it.refresh() }
    }

    internal fun listen(query: Query, onEvent: (QuerySnapshot?, Exception?) -> Unit): ListenerRegistration {
        val listener = SnapshotListener(query, onEvent)
        listeners += listener
        listener.refresh()
        return ListenerRegistration { listeners -= listener }
    }

    private class SnapshotListener(val query: Query, val onEvent: (QuerySnapshot?, Exception?) -> Unit) {
        private var last: List<DocumentSnapshot>? = null

        fun refresh() {
            val result = query.results()
            if (result != last) {
                last = result
                onEvent(QuerySnapshot(result), null)
            }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

fun interface ListenerRegistration {
    fun remove()
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) = Query(db, path, filters + (field to value), orders)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(db, path, filters, orders + (field to direction))

    fun addSnapshotListener(listener: (QuerySnapshot?, Exception?) -> Unit): ListenerRegistration =
        db.listen(this, listener)

    @Suppress("UNCHECKED_CAST")
    internal fun results(): List<DocumentSnapshot> = db.read(path)
        .filter { doc -> filters.all { (field, value) -> doc.get(field) == value } && orders.all { doc.get(it.first) != null } }
        .sortedWith { a, b ->
            orders.firstNotNullOfOrNull { (field, direction) ->
                val order = compareValues(a.get(field) as Comparable<Any>, b.get(field) as Comparable<Any>)
                (if (direction == Direction.DESCENDING) -order else order).takeIf { it != 0 }
            } ?: 0
        }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String) = DocumentReference(db, path, id)

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document((1..20).map { ID_CHARS.random() }.joinToString(""))
        ref.set(data)
        return Tasks.forResult(ref)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val parent: String,
    val id: String,
) {
    fun collection(name: String) = CollectionReference(db, "$parent/$id/$name")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, db.read(parent, id)))

    fun set(data: Map<String, Any?>): Task<Void?> {
        db.write(parent, id) { data.toMap() }
        return Tasks.forResult(null)
    }

    /** Like Firestore, updating a document that does not exist fails. */
    fun update(field: String, value: Any?): Task<Void?> {
        var found = false
        db.write(parent, id) { current -> current?.plus(field to value).also { found = it != null } }
        return if (found) Tasks.forResult(null) else Tasks.forException(IllegalStateException("NOT_FOUND: $parent/$id"))
    }

    fun delete(): Task<Void?> {
        db.write(parent, id) { null }
        return Tasks.forResult(null)
    }
}

data class DocumentSnapshot(val id: String, private val data: Map<String, Any?>?) {
    fun exists() = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String) = get(field) as? String

    fun getDate(field: String) = get(field) as? Date
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
