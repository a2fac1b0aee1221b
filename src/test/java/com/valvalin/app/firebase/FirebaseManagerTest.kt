/*
 * Runs FirebaseManager under Robolectric: Google and guest sign-in and the profiles they write,
 * how conversations are owned, ordered and deleted, AI replies with a fallback model and a final
 * failure, and how signed-out calls behave. Each test signs in on its own. tearDown signs out and
 * clears the unavailable-model set, so no sign-in or model state carries over to the next test.
 * Queries are read through the documents helper, whose listener fires at once, so the results can
 * be checked right away.
 */
package com.valvalin.app.firebase

import android.accounts.AccountManager
import android.content.Intent
import android.graphics.Bitmap
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.ai.FirebaseAI
import com.valvalin.app.documents
import com.valvalin.app.models.DeviceTelemetry
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseManagerTest {
    @After
    fun tearDown() {
        FirebaseManager.signOut()
        FirebaseAI.unavailableModels.clear()
    }

    /**
     * Gives (role, content) pairs in the order the messages query returns them.
     */
    private fun messages(conversationId: String) =
        FirebaseManager.getMessagesQuery(conversationId).documents().map { it.getString("role") to it.getString("content") }

    private suspend fun user(uid: String) = FirebaseManager.getDb().collection("users").document(uid).get().await()

    /**
     * Puts the account name and a display name into a result intent, lets
     * getSignedInAccountFromIntent turn it into an account with an ID token, and exchanges that
     * token for a Firebase user's uid.
     */
    private suspend fun googleSignIn(email: String, name: String): String {
        val result = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra("displayName", name)
        val token = GoogleSignIn.getSignedInAccountFromIntent(result).await().idToken!!
        return FirebaseManager.signInWithGoogleToken(token).uid
    }

    @Test
    fun googleSignInWritesTheProfileOnceAndKeepsTheAccountsUid(): Unit = runBlocking {
        val uid = googleSignIn("grace@example.com", "Grace Hopper")
        val first = user(uid)
        assertEquals("Grace Hopper", first.getString("displayName"))
        assertEquals("grace@example.com", first.getString("email"))
        FirebaseManager.signOut()
        // The pause gives any rewritten createdAt a different time, so the equality check below
        // can tell whether the profile was written again.
        Thread.sleep(5)
        assertEquals(uid, googleSignIn("grace@example.com", "Grace Hopper"))
        assertEquals(first.getDate("createdAt"), user(uid).getDate("createdAt"))
        // A different account must get a different uid.
        assertNotEquals(uid, googleSignIn("ada@example.com", "Ada Lovelace"))
    }

    @Test
    fun guestSignInWritesAGuestProfileUnderANewUid(): Unit = runBlocking {
        val uid = FirebaseManager.signInAnonymously().uid
        val profile = user(uid)
        assertEquals(true, profile.get("isGuest"))
        assertEquals("Guest (Tiernan Owner)", profile.getString("displayName"))
        assertEquals(null, profile.get("photoURL"))
        // Each guest sign-in gets a new uid.
        assertNotEquals(uid, FirebaseManager.signInAnonymously().uid)
    }

    @Test
    fun conversationsAreTheUsersOwnNewestFirstAndCanBeDeleted(): Unit = runBlocking {
        FirebaseManager.signInAnonymously()
        // This conversation belongs to the first guest and must not appear in the second guest's
        // list.
        FirebaseManager.createConversation("someone else's")
        FirebaseManager.signInAnonymously()
        val older = FirebaseManager.createConversation("older")
        // The pauses keep the timestamps apart, so the ordering is never decided by a tie.
        Thread.sleep(5)
        val newer = FirebaseManager.createConversation("newer")
        Thread.sleep(5)
        // A new message in the older conversation moves it ahead of the newer one, so the expected
        // order is [older, newer].
        FirebaseManager.addMessage(older, "user", "bump")
        assertEquals(listOf(older, newer), FirebaseManager.getConversationsQuery().documents().map { it.id })
        FirebaseManager.deleteConversation(older)
        assertEquals(listOf(newer), FirebaseManager.getConversationsQuery().documents().map { it.id })
    }

    @Test
    fun aiRepliesAreSavedFallBackAndFailWithTheUserMessageKept(): Unit = runBlocking {
        FirebaseManager.signInAnonymously()
        val chat = FirebaseManager.createConversation()
        val image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val reply = FirebaseManager.sendMessageWithImageAndGetAIResponse(chat, "what is this?", image)
        // With an image, the stored user text gets the "[Image Attached] " prefix, and the reply
        // is stored as the assistant message.
        assertEquals(listOf("user" to "[Image Attached] what is this?", "assistant" to reply), messages(chat))
        assertTrue(reply, reply.contains("gemini-3.8-flash") && reply.contains("what is this?") && reply.contains("image"))

        FirebaseAI.unavailableModels += "gemini-3.8-flash"
        // Once the first model is marked unavailable, the reply must come from the fallback model.
        assertTrue(FirebaseManager.sendMessageAndGetAIResponse(chat, "hello").contains("gemini-3.5-flash-lite"))

        FirebaseAI.unavailableModels += "gemini-3.5-flash-lite"
        // assertThrows takes a plain lambda, so the suspend call is wrapped in runBlocking.
        val error = assertThrows(Exception::class.java) {
            runBlocking { FirebaseManager.sendMessageAndGetAIResponse(chat, "anyone there?") }
        }
        assertTrue(error.message, error.message!!.startsWith("Tiernan AI Connection Error"))
        assertEquals("user" to "anyone there?", messages(chat).last())
        // Five messages: the image exchange (2), the hello exchange (2) and the failed prompt,
        // whose user message is kept (1).
        assertEquals(5, messages(chat).size)
    }

    @Test
    fun signedOutQueriesAndAiThrowAndTelemetryIsDropped(): Unit = runBlocking {
        FirebaseManager.signInAnonymously()
        val chat = FirebaseManager.createConversation()
        FirebaseManager.signOut()
        assertThrows(IllegalStateException::class.java) { FirebaseManager.getConversationsQuery() }
        assertThrows(IllegalStateException::class.java) {
            runBlocking { FirebaseManager.sendMessageAndGetAIResponse(chat, "hi") }
        }
        // Saving telemetry while signed out must not throw.
        FirebaseManager.saveDeviceTelemetry(DeviceTelemetry(deviceModel = "Pixel"))
        assertNull(FirebaseManager.getCurrentUser())
        // The messages query does not throw while signed out, but it returns nothing.
        assertTrue(messages(chat).isEmpty())
    }
}
