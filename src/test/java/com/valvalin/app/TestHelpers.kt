package com.valvalin.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query

/** The documents a query holds now, read through the snapshot listener that fires at once. */
fun Query.documents(): List<DocumentSnapshot> {
    var documents = emptyList<DocumentSnapshot>()
    addSnapshotListener { snapshot, _ -> documents = snapshot!!.documents }.remove()
    return documents
}

/** Presses the system back button once the screen has settled. */
fun AndroidComposeTestRule<*, out ComponentActivity>.pressBack() {
    waitForIdle()
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}
