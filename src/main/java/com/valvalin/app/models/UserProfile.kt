package com.valvalin.app.models

data class UserProfile(
    val uid: String,
    val displayName: String?,
    val email: String?
)
