/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth, which no registry here serves).
 * A plain in-process sign-in service: anonymous sign-in makes a new uid, a Google ID token gives
 * the uid of its account (the same account always gets the same uid) with the account's name and
 * email, and auth-state listeners hear every sign-in and sign-out. Nothing leaves the device.
 */
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()

class FirebaseUser internal constructor(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?,
)

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @Suppress("UNUSED_PARAMETER")
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(idToken ?: throw IllegalArgumentException("An ID token is required"))
}

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Like the SDK, a new listener is told the current state at once. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInAnonymously(): Task<AuthResult> = signIn(FirebaseUser(newUid(), null, null, null))

    /** Reads the account from the Google ID token's claims (sub, name, email). */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = try {
            val payload = credential.idToken.split('.')[1]
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
        } catch (e: Exception) {
            return Tasks.forException(IllegalArgumentException("The Google ID token is malformed", e))
        }
        val sub = claims.optString("sub").ifEmpty {
            return Tasks.forException(IllegalArgumentException("The Google ID token names no account"))
        }
        val uid = UUID.nameUUIDFromBytes("google:$sub".toByteArray()).toString().replace("-", "").take(28)
        return signIn(
            FirebaseUser(
                uid = uid,
                displayName = claims.optString("name").ifEmpty { null },
                email = claims.optString("email").ifEmpty { null },
                photoUrl = null,
            ),
        )
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        notifyListeners()
        return Tasks.forResult(AuthResult(user))
    }

    private fun notifyListeners() = listeners.forEach { it.onAuthStateChanged(this) }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
