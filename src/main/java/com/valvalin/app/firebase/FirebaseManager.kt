/*
 * Wraps Firebase Auth, Firestore and the Firebase AI SDK in one singleton so callers can sign in,
 * keep per-user chat conversations, get Gemini replies and upload device telemetry. The sign-in
 * methods create a users/{uid} profile the first time a UID is seen. The data methods then stamp
 * that UID as owner_uid on conversations and messages. Writes that go through
 * ensureAuthenticatedUser sign in anonymously when nobody is signed in, while the query, AI and
 * telemetry methods throw or return instead, so a sign-in must come first. The AI path saves the
 * user's message, asks the primary model and then the fallback model, and saves the reply to the
 * same conversation.
 */
package com.valvalin.app.firebase

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.Firebase
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.content
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.firestore
import com.valvalin.app.models.DeviceTelemetry
import java.util.Date
import kotlinx.coroutines.tasks.await

object FirebaseManager {
    private const val TAG = "FirebaseManager"

    // Gemini Models
    private const val PRIMARY_MODEL = "gemini-3.8-flash"
    /**
     * Used only after a call to PRIMARY_MODEL throws; it gets the same prompt and image.
     */
    private const val FALLBACK_MODEL = "gemini-3.5-flash-lite"

    // OAuth web client ID used to request the Google ID token
    const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /**
     * Installs the Firebase App Check provider factory
     */
    fun initAppCheck() {
        val firebaseAppCheck = FirebaseAppCheck.getInstance()
        firebaseAppCheck.installAppCheckProviderFactory(
            AppCheckProvider.factory()
        )
        Log.d(TAG, "Installed ${AppCheckProvider.NAME}.")
    }

    /**
     * Get Firebase Auth instance
     */
    fun getAuth() = Firebase.auth

    /**
     * Get Firestore instance
     */
    fun getDb() = Firebase.firestore

    /**
     * Get Current authenticated user
     */
    fun getCurrentUser(): FirebaseUser? {
        // Returns null when nobody is signed in, so each caller decides whether to sign in
        // anonymously, throw or skip the work.
        return getAuth().currentUser
    }

    /**
     * Returns a Google Sign-In client configured with the given web client ID
     */
    fun getGoogleSignInClient(context: Context, webClientId: String = WEB_CLIENT_ID): GoogleSignInClient {
        // requestIdToken makes the Google sign-in result carry an ID token, which is the value
        // signInWithGoogleToken turns into a Firebase credential; requestEmail adds the account
        // email to that result.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()

        return GoogleSignIn.getClient(context, gso)
    }

    /**
     * Sign-in to Firebase via Google Sign-In ID Token
     */
    suspend fun signInWithGoogleToken(idToken: String): FirebaseUser {
        // Only the ID token is supplied; the access-token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        val authResult = getAuth().signInWithCredential(credential).await()
        val user = authResult.user ?: throw IllegalStateException("Firebase sign-in returned no user")

        // Ensure user profile is saved in Firestore
        val userRef = getDb().collection("users").document(user.uid)
        // The profile is read before it is written, so a later sign-in with the same UID never
        // overwrites an existing profile or its createdAt. Missing name, email or photo values are
        // stored as empty strings.
        val snap = userRef.get().await()
        if (!snap.exists()) {
            userRef.set(
                mapOf(
                    "uid" to user.uid,
                    "displayName" to (user.displayName ?: ""),
                    "email" to (user.email ?: ""),
                    "photoURL" to (user.photoUrl?.toString() ?: ""),
                    "createdAt" to Date(),
                    "platform" to "android"
                )
            ).await()
            Log.d(TAG, "Created user profile in Firestore for UID: ${user.uid}")
        }

        return user
    }

    /**
     * Anonymous sign-in; creates a guest profile if none exists
     */
    suspend fun signInAnonymously(): FirebaseUser {
        val authResult = getAuth().signInAnonymously().await()
        val user = authResult.user ?: throw IllegalStateException("Anonymous sign-in returned no user")

        // Ensure user profile is saved in Firestore
        val userRef = getDb().collection("users").document(user.uid)
        val snap = userRef.get().await()
        if (!snap.exists()) {
            // The guest profile has a fixed name and email, no photoURL field, and isGuest set to
            // true so it can be told apart from Google profiles.
            userRef.set(
                mapOf(
                    "uid" to user.uid,
                    "displayName" to "Guest (Tiernan Owner)",
                    "email" to "guest@guest.example",
                    "createdAt" to Date(),
                    "platform" to "android",
                    "isGuest" to true
                )
            ).await()
        }

        return user
    }

    /**
     * Gets authenticated user or performs anonymous login if none exists
     */
    suspend fun ensureAuthenticatedUser(): FirebaseUser {
        // Reuses the current user when there is one, so repeated calls do not create a new
        // anonymous account each time.
        return getCurrentUser() ?: signInAnonymously()
    }

    /**
     * Signs out from Firebase and Google Sign-In
     */
    fun signOut(context: Context? = null) {
        getAuth().signOut()
        // Firebase sign-out always happens, but the Google client is signed out only when a
        // context is passed; without one, the Google account stays signed in on the device.
        context?.let {
            getGoogleSignInClient(it).signOut()
        }
    }

    // --- Firestore Data Access Methods ---

    /**
     * Creates a new chat conversation session for user
     */
    suspend fun createConversation(title: String = "New Chat"): String {
        val user = ensureAuthenticatedUser()
        val now = Date()

        // createdAt and updatedAt share one Date, so a new conversation starts with equal
        // timestamps; owner_uid is the field getConversationsQuery filters on.
        val convData = mapOf(
            "title" to title,
            "owner_uid" to user.uid,
            "createdAt" to now,
            "updatedAt" to now
        )

        val docRef = getDb().collection("conversations")
            .add(convData)
            .await()

        // The generated document id is the conversationId that addMessage, getMessagesQuery and
        // the AI methods expect.
        return docRef.id
    }

    /**
     * Deletes a chat conversation
     */
    suspend fun deleteConversation(conversationId: String) {
        ensureAuthenticatedUser()
        // Only the conversation document is deleted; its messages subcollection is left in place
        getDb().collection("conversations")
            .document(conversationId)
            .delete()
            .await()
    }

    /**
     * Adds user or assistant message to a conversation
     */
    suspend fun addMessage(conversationId: String, role: String, content: String): String {
        val user = ensureAuthenticatedUser()

        // createdAt is the client clock at write time, and getMessagesQuery orders by it.
        val msgData = mapOf(
            "role" to role,
            "content" to content,
            "owner_uid" to user.uid,
            "createdAt" to Date()
        )

        // Write message
        val msgRef = getDb().collection("conversations")
            .document(conversationId)
            .collection("messages")
            .add(msgData)
            .await()

        // Update conversation updated timestamp
        getDb().collection("conversations")
            .document(conversationId)
            .update("updatedAt", Date())
            .await()

        return msgRef.id
    }

    /**
     * Returns a query for the authenticated user's conversations, newest first
     */
    fun getConversationsQuery(): Query {
        // Throws instead of signing in anonymously, so the query only exists for a user who is
        // already signed in.
        val user = getCurrentUser() ?: throw IllegalStateException("User not authenticated")
        // An equality filter on owner_uid combined with ordering on updatedAt is the kind of
        // Firestore query that needs a composite index.
        return getDb().collection("conversations")
            .whereEqualTo("owner_uid", user.uid)
            .orderBy("updatedAt", Query.Direction.DESCENDING)
    }

    /**
     * Returns a query for the messages of a conversation, oldest first
     */
    fun getMessagesQuery(conversationId: String): Query {
        // Ascending createdAt makes the chat read from the oldest message to the newest.
        return getDb().collection("conversations")
            .document(conversationId)
            .collection("messages")
            .orderBy("createdAt", Query.Direction.ASCENDING)
    }

    // --- Gemini Generative AI ---

    /**
     * Generates response using Gemini via Firebase AI SDK.
     * Fallback rule:
     * 1. Try gemini-3.8-flash first.
     * 2. Fallback to gemini-3.5-flash-lite on error.
     */
    suspend fun sendMessageAndGetAIResponse(
        conversationId: String,
        prompt: String
    ): String {
        return sendMessageWithImageAndGetAIResponse(conversationId, prompt, null)
    }

    /**
     * Generates response with optional image attachment (Multimodal)
     */
    suspend fun sendMessageWithImageAndGetAIResponse(
        conversationId: String,
        prompt: String,
        imageBitmap: Bitmap? = null
    ): String {
        // Fails before anything is written when nobody is signed in, unlike addMessage, which
        // would sign in anonymously.
        getCurrentUser() ?: throw IllegalStateException("User not authenticated")

        // 1. Save user message to Firestore
        val inputLabel = if (imageBitmap != null) "[Image Attached] $prompt" else prompt
        // Only the text is stored, with an "[Image Attached] " prefix when a bitmap is given; the
        // model still receives the unprefixed prompt and the image itself.
        addMessage(conversationId, "user", inputLabel)

        // 2. Generate AI response (trying fallback chain)
        val aiReply = try {
            // Any exception from the primary model triggers exactly one retry on the fallback. If
            // both fail, the thrown message uses the fallback's error text, or the primary's when
            // the fallback has none. The user message saved above then stays without a reply.
            generateGeminiResponse(PRIMARY_MODEL, prompt, imageBitmap)
        } catch (e: Exception) {
            Log.w(TAG, "$PRIMARY_MODEL failed, trying $FALLBACK_MODEL fallback: ${e.localizedMessage}")
            try {
                generateGeminiResponse(FALLBACK_MODEL, prompt, imageBitmap)
            } catch (fallbackEx: Exception) {
                Log.e(TAG, "$FALLBACK_MODEL fallback also failed: ${fallbackEx.localizedMessage}")
                throw Exception("Tiernan AI Connection Error: ${fallbackEx.localizedMessage ?: e.localizedMessage}")
            }
        }

        // 3. Save AI response to Firestore
        addMessage(conversationId, "assistant", aiReply)

        return aiReply
    }

    /**
     * Internal helper to call the Gemini model API via Firebase AI
     */
    private suspend fun generateGeminiResponse(modelName: String, prompt: String, imageBitmap: Bitmap?): String {
        // A new model object with a fixed persona system instruction is built on every call, so
        // the model name chosen by the caller takes effect each time.
        val apiModel = Firebase.ai(backend = GenerativeBackend.agentPlatform()).generativeModel(
            modelName = modelName,
            systemInstruction = content {
                text("You are Tiernan AI (Tiernan 4.0), an intelligent, loyal, and proactive AI companion. " +
                     "Your primary owner and creator is Alex Sample (asample01). " +
                     "Keep your spoken and text responses concise, friendly, articulate, and helpful.")
            }
        )

        val response = apiModel.generateContent(
            content {
                // When present, the image part goes before the prompt text in the single user
                // turn.
                if (imageBitmap != null) {
                    image(imageBitmap)
                }
                text(prompt)
            }
        )

        // A reply with no text becomes a fixed placeholder string instead of null, and the caller
        // saves it as the assistant message.
        return response.text ?: "Tiernan 4.0 received no text response."
    }

    // --- Device Telemetry Sync ---

    /**
     * Saves telemetry data to Firestore under user's private collection
     */
    suspend fun saveDeviceTelemetry(telemetry: DeviceTelemetry) {
        // Returns silently when nobody is signed in, so telemetry is dropped rather than sent
        // under an anonymous account.
        val user = getCurrentUser() ?: return

        val data = mapOf(
            "owner_uid" to user.uid,
            "deviceModel" to telemetry.deviceModel,
            "batteryPercent" to telemetry.batteryPercent,
            "isCharging" to telemetry.isCharging,
            "availableMemoryMb" to telemetry.availableMemoryMb,
            "totalMemoryMb" to telemetry.totalMemoryMb,
            "updatedAt" to Date()
        )

        // Write or overwrite latest telemetry doc for the user
        getDb().collection("users")
            .document(user.uid)
            .collection("telemetry")
            .document("latest")
            .set(data)
            .await()

        Log.d(TAG, "Saved device telemetry to Firestore: $data")
    }
}
