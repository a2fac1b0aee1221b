/*
 * Holds a user's uid, display name and email; toProfile copies those three fields from a
 * FirebaseUser, and name and email may be null.
 */
package com.valvalin.app.models

import com.google.firebase.auth.FirebaseUser

data class UserProfile(
    val uid: String,
    val displayName: String?,
    val email: String?
)

/** Convert a FirebaseUser to a UserProfile. */
fun FirebaseUser.toProfile() = UserProfile(
    uid = uid,
    displayName = displayName,
    email = email
)
