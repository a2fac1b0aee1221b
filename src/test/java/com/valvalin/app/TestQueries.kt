package com.valvalin.app

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query

/** The documents a query holds now, read through the snapshot listener that fires at once. */
fun Query.documents(): List<DocumentSnapshot> {
    var documents = emptyList<DocumentSnapshot>()
    addSnapshotListener { snapshot, _ -> documents = snapshot!!.documents }.remove()
    return documents
}
