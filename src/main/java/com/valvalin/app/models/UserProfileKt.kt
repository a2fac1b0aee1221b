@file:JvmName("UserProfileKt")

package com.valvalin.app.models

import com.google.firebase.auth.FirebaseUser

/** Convert a FirebaseUser to a UserProfile. */
fun FirebaseUser.toProfile() = UserProfile(
    uid = uid,
    displayName = displayName,
    email = email
)
