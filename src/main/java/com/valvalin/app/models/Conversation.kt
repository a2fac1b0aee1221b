/*
 * Holds one conversation record; each field has a default, with title New Conversation and no
 * dates.
 */
package com.valvalin.app.models

import java.util.Date

data class Conversation(
    val id: String = "",
    val title: String = "New Conversation",
    val ownerUid: String = "",
    val createdAt: Date? = null,
    val updatedAt: Date? = null
)
