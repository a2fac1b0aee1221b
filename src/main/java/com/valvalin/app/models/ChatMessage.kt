/*
 * Holds one chat message; each field has a default, and role defaults to user.
 */
package com.valvalin.app.models

import java.util.Date

data class ChatMessage(
    val id: String = "",
    val role: String = "user",
    val content: String = "",
    val imageUrl: String? = null,
    val createdAt: Date? = null
)
