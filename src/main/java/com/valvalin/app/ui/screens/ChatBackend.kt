/*
 * Abstracts chat backend calls so screens can observe, send and create conversations without
 * naming a concrete implementation.
 */
package com.valvalin.app.ui.screens

import com.valvalin.app.models.ChatMessage

/**
 * Backend operations the chat screens need, so they can depend on this
 * interface rather than on the FirebaseManager singleton directly.
 * [FirebaseChatBackend] is the Firebase-backed implementation.
 */
internal interface ChatBackend {
    /**
     * Callers must invoke the returned lambda to stop observing.
     */
    fun observeMessages(conversationId: String, onUpdate: (List<ChatMessage>) -> Unit): () -> Unit

    suspend fun sendMessage(conversationId: String, prompt: String): String

    suspend fun createConversation(title: String): String
}
