/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, which no registry here
 * serves). Plain: the sign-in intent is the host's account picker, and the picked account comes
 * back in the result intent (AccountManager.KEY_ACCOUNT_NAME, the account's email, and an optional
 * "displayName" extra). Its ID token is an unsigned token whose claims (sub, email, name) the
 * Firebase Auth stand-in reads. A result without an account is a failed task with ApiException.
 */
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

/** What the sign-in asks for; the stand-in always returns the email and an ID token. */
class GoogleSignInOptions private constructor(private val serverClientId: String?, private val emailRequested: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var emailRequested = options.emailRequested

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun requestEmail() = apply { emailRequested = true }

        fun build() = GoogleSignInOptions(serverClientId, emailRequested)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInAccount internal constructor(val idToken: String?)

class GoogleSignInClient internal constructor() {
    /** The host's account picker, limited to Google accounts. */
    val signInIntent: Intent
        get() = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)

    fun signOut(): Task<Void?> {
        GoogleSignIn.lastAccount = null
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    private const val SIGN_IN_CANCELLED = 12501
    private const val EXTRA_DISPLAY_NAME = "displayName"

    @Volatile
    internal var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic
    fun getLastSignedInAccount(@Suppress("UNUSED_PARAMETER") context: Context): GoogleSignInAccount? = lastAccount

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        val claims = JSONObject().put("sub", email).put("email", email)
            .put("name", data.getStringExtra(EXTRA_DISPLAY_NAME) ?: "")
        val token = listOf("""{"alg":"none"}""", claims.toString()).joinToString(".", postfix = ".") {
            Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        return Tasks.forResult(GoogleSignInAccount(token).also { lastAccount = it })
    }
}
