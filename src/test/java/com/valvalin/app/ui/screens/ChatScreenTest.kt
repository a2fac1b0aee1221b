/*
 * Robolectric Compose tests of the chat screen, where prompts, typed or spoken, are stored in a
 * Firestore conversation next to the model's reply. Replies come from
 * GenerativeModel.generateContent, which answers "[model] You said: prompt" or throws for any
 * model named in FirebaseAI.unavailableModels, so a test can force failures. Helpers sign in
 * anonymously and open chat, type and send a prompt, and read conversations and message contents
 * back through FirebaseManager queries.
 */
package com.valvalin.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.ai.FirebaseAI
import com.valvalin.app.MainActivity
import com.valvalin.app.pressBack
import com.valvalin.app.documents
import com.valvalin.app.firebase.FirebaseManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ChatScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        FirebaseManager.signOut()
        // FirebaseAI is a process-wide object, so a refused model listed by one test would keep
        // failing in later tests unless cleared.
        FirebaseAI.unavailableModels.clear()
    }

    private fun openChat() {
        runBlocking { FirebaseManager.signInAnonymously() }
        rule.onNodeWithText("Talk to Tiernan").performClick()
    }

    private fun send(prompt: String) {
        rule.onNodeWithTag("chatInput").performTextInput(prompt)
        rule.onNodeWithContentDescription("Send").performClick()
        // Waits for Compose to go idle before the caller inspects the screen or the stored
        // messages.
        rule.waitForIdle()
    }

    private fun conversations() = FirebaseManager.getConversationsQuery().documents()

    private fun messagesOf(conversationId: String) =
        FirebaseManager.getMessagesQuery(conversationId).documents().map { it.getString("content") }

    @Test
    fun promptsGoToOneTitledConversationThatStaysOpenAcrossSections() {
        openChat()
        val first = "What is the weather like in Reykjavik this morning?"
        send(first)
        // The first model, gemini-3.8-flash, answers, and its reply echoes the prompt.
        rule.onNodeWithText("[gemini-3.8-flash] You said: $first").assertIsDisplayed()
        send("And tomorrow?")
        // single() fails unless both prompts went to one conversation; its title comes from the
        // first prompt, and 4 messages are two prompts plus two replies.
        val conversation = conversations().single()
        assertEquals(conversationTitleFor(first), conversation.getString("title"))
        assertEquals(4, messagesOf(conversation.id).size)

        // Going home and reopening chat must show the same conversation, with two bubbles of each
        // role.
        rule.pressBack()
        rule.onNodeWithText("Talk to Tiernan").performClick()
        rule.onAllNodesWithTag("message_user").assertCountEquals(2)
        rule.onAllNodesWithTag("message_assistant").assertCountEquals(2)
        rule.onNodeWithText("And tomorrow?").assertIsDisplayed()
    }

    @Test
    fun aBlankPromptSendsNothingAndAFailureOfBothModelsIsShown() {
        openChat()
        // Input of only spaces stores nothing, not even an empty conversation.
        send("   ")
        assertEquals(0, conversations().size)

        // With both model names refused, no reply can come back, so the error banner shows and no
        // assistant bubble appears.
        FirebaseAI.unavailableModels += listOf("gemini-3.8-flash", "gemini-3.5-flash-lite")
        send("Hello?")
        rule.onNodeWithTag("chatError").assertIsDisplayed()
        rule.onNodeWithText("Tiernan AI Connection Error", substring = true).assertIsDisplayed()
        rule.onAllNodesWithTag("message_assistant").assertCountEquals(0)
    }

    @Test
    fun afterTheMicrophonePermissionASpokenCommandIsSentToTheOpenConversation() {
        openChat()
        send("Hi Tiernan")
        rule.onNodeWithContentDescription("Activate microphone").performClick()
        // Robolectric records the permission request rather than showing a dialog; only
        // RECORD_AUDIO may be asked for.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        // Granted before the result is delivered, so permission checks made in the callback see it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // Runs the work posted after the grant, so a speech recognizer exists before results are
        // triggered.
        shadowOf(Looper.getMainLooper()).idle()
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("open the pod bay doors"))
        }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        rule.waitForIdle()

        rule.onNodeWithText("[gemini-3.8-flash] You said: open the pod bay doors").assertIsDisplayed()
        // The spoken command joins the open conversation: "Hi Tiernan" and its reply plus the
        // command and its reply make 4 messages.
        assertEquals(4, messagesOf(conversations().single().id).size)
    }
}
