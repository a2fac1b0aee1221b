/*
 * The chat with Tiernan: the open conversation's messages, oldest first, a prompt field and, when
 * voice is available, the microphone controls. The first prompt creates a conversation titled from
 * it and reports its id to the shell, which keeps it while the user is in other sections. Sends run
 * in the shell's signed-in scope; the screen shows when a reply is awaited and what went wrong.
 */
package com.valvalin.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valvalin.app.models.ChatMessage
import com.valvalin.app.voice.VoiceMicControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * conversationId is null until the first send creates a conversation; the screen never adopts that
 * new id itself, it only reports it, and it starts showing that conversation's messages once the
 * caller passes the id back in.
 */
@Composable
internal fun ChatScreen(
    conversationId: String?,
    onConversationChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
    backend: ChatBackend = FirebaseChatBackend,
    signedInScope: CoroutineScope,
    voiceAvailable: Boolean = true,
) {
    // Plain remember, so after recreation the list starts empty and is filled again only by the
    // message observer below.
    var messages by remember { mutableStateOf(emptyList<ChatMessage>()) }
    // rememberSaveable keeps a half-typed prompt across configuration changes, while messages,
    // waiting and error start over.
    var prompt by rememberSaveable { mutableStateOf("") }
    // Set before each send is launched and cleared when it ends; it both refuses a second send and
    // drives the progress row.
    var waiting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The voice manager keeps the first send lambda it is given, so the send reads these instead
    // of the values it was created with.
    val currentConversationId by rememberUpdatedState(conversationId)
    val currentOnConversationChanged by rememberUpdatedState(onConversationChanged)

    // Keyed on conversationId: when the id changes, for example from null to the id created by the
    // first send, onDispose removes the old listener before a new one is registered; a null id
    // registers nothing.
    DisposableEffect(conversationId) {
        // observeMessages returns a stop function, kept here so onDispose can call it; each
        // callback replaces the whole list.
        val stopObserving = conversationId?.let { id -> backend.observeMessages(id) { messages = it } }
        onDispose { stopObserving?.invoke() }
    }

    // Returns whether the prompt went out: a blank one, or one while a reply is awaited, does not.
    val send: (String) -> Boolean = send@{ text ->
        val clean = text.trim()
        // waiting is set synchronously before the launch, so a second tap that arrives before the
        // coroutine runs is already refused.
        if (clean.isEmpty() || waiting) return@send false
        waiting = true
        error = null
        // Launched in the caller's signed-in scope rather than a composition scope, so leaving the
        // chat section does not cancel a send that is in flight.
        signedInScope.launch {
            try {
                // Example: the first prompt "  hello  " is trimmed to "hello"; with no current id,
                // a conversation titled from "hello" is created, its id is reported through also
                // before sendMessage runs, and then "hello" is sent to it. If creation throws,
                // nothing is reported and the error text is shown.
                val id = currentConversationId
                    ?: backend.createConversation(conversationTitleFor(clean)).also(currentOnConversationChanged)
                backend.sendMessage(id, clean)
            } catch (e: Exception) {
                // localizedMessage can be null, so a fixed message is used instead.
                error = e.localizedMessage ?: "Tiernan could not answer"
            } finally {
                // Cleared on both success and failure, so a failed send never leaves the screen
                // stuck waiting.
                waiting = false
            }
        }
        // true means the send was accepted and launched, not that a reply arrived; the text field
        // is cleared on this result.
        true
    }

    val listState = rememberLazyListState()
    // Keyed on the list size, so it jumps without animation when messages are added or removed but
    // not when an existing message changes in place; with 3 messages it scrolls to index 2.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    Column(modifier = modifier) {
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The placeholder header is an unkeyed item and is shown only while the list is empty.
            if (messages.isEmpty()) {
                item { SectionHeader(title = "Talk to Tiernan", subtitle = "Type a message or use the microphone") }
            }
            // Keyed by message id so rows keep their identity each time the observer replaces the
            // list; ids must be unique within the list, or LazyColumn throws.
            items(messages, key = { it.id }) { MessageBubble(it) }
        }
        if (waiting) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(
                text = "Tiernan is thinking…",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        // The error stays visible until the next accepted send clears it.
        error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp).testTag("chatError"),
            )
        }
        if (voiceAvailable) {
            // Voice commands use the same send, so the blank and waiting rules apply; the Boolean
            // result is ignored, so a refused command is dropped.
            VoiceMicControls(onCommandReady = { send(it) })
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = prompt,
                onValueChange = { prompt = it },
                placeholder = { Text("Message Tiernan…") },
                modifier = Modifier.weight(1f).testTag("chatInput"),
            )
            IconButton(
                onClick = { if (send(prompt)) prompt = "" },
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
            }
        }
    }
}

/** The user's messages on the right in the primary container, Tiernan's on the left. */
@Composable
private fun MessageBubble(message: ChatMessage) {
    // Any role other than exactly "user" is drawn as Tiernan's.
    val fromUser = message.role == "user"
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (fromUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
                )
                .padding(12.dp)
                .testTag("message_${message.role}"),
        ) {
            Text(
                text = if (fromUser) "You" else "Tiernan",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = if (fromUser) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.primary,
            )
            Text(text = message.content, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
