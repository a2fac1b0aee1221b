/*
 * Implements ChatBackend by forwarding to FirebaseManager, adding only a snapshot listener that
 * converts query results into ChatMessage lists.
 */
package com.valvalin.app.ui.screens

import com.valvalin.app.firebase.FirebaseManager
import com.valvalin.app.models.ChatMessage

/**
 * The real, Firebase-backed [ChatBackend], delegating to [FirebaseManager].
 * A thin pass-through: the messages listener maps Firestore documents to
 * [ChatMessage]s, everything else is handled by [FirebaseManager] itself.
 */
internal object FirebaseChatBackend : ChatBackend {
    override fun observeMessages(
        conversationId: String,
        onUpdate: (List<ChatMessage>) -> Unit,
    ): () -> Unit {
        // Each snapshot delivers the complete current result set; errors and null snapshots are
        // skipped, so onUpdate simply receives nothing for them.
        val registration = FirebaseManager.getMessagesQuery(conversationId)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                // Missing fields get defaults: role becomes "user", content becomes empty, and
                // createdAt stays null, so an incomplete document still yields a message.
                onUpdate(
                    snapshot.documents.map { doc ->
                        ChatMessage(
                            id = doc.id,
                            role = doc.getString("role") ?: "user",
                            content = doc.getString("content") ?: "",
                            createdAt = doc.getDate("createdAt"),
                        )
                    },
                )
            }
        // The returned lambda removes the registration; until it is called, the listener keeps
        // firing.
        return { registration.remove() }
    }

    override suspend fun sendMessage(conversationId: String, prompt: String): String =
        FirebaseManager.sendMessageAndGetAIResponse(conversationId, prompt)

    override suspend fun createConversation(title: String): String =
        FirebaseManager.createConversation(title)
}
