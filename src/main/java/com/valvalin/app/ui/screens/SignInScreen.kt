/*
 * The signed-out screen: the logo and name, Google sign-in through the Google sign-in intent and
 * guest sign-in. A sign-in runs in the activity's lifecycle scope, so it finishes even after
 * TiernanApp's auth listener has swapped this screen for the shell; a cancelled or failed sign-in
 * leaves a message here, and the buttons are off while a sign-in is under way.
 */
package com.valvalin.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.valvalin.app.R
import com.valvalin.app.firebase.FirebaseManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun SignInScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The owner's lifecycleScope outlives this composable, so a sign-in keeps running after the
    // screen is removed, and it is cancelled only when the owner is destroyed.
    val scope = LocalLifecycleOwner.current.lifecycleScope
    // Plain remember, so busy and message reset if the screen is recreated.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Wraps each sign-in attempt: it ignores calls while one is running, clears the old message,
    // shows a message on failure and always clears busy afterwards.
    val signIn: (suspend () -> Unit) -> Unit = { attempt ->
        if (!busy) {
            busy = true
            message = null
            scope.launch {
                try {
                    attempt()
                } catch (e: ApiException) {
                    message = "Google sign-in was cancelled or failed (code ${e.statusCode})."
                } catch (e: Exception) {
                    message = "Sign-in failed: ${e.localizedMessage}"
                } finally {
                    busy = false
                }
            }
        }
    }
    // The activity-result callback may run with a cancelled result as well; await rethrows the
    // task's failure, which lands in signIn's catch blocks.
    val googleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        signIn {
            // A missing ID token throws an IllegalStateException, which is shown as "Sign-in
            // failed: Google returned no ID token".
            val account = GoogleSignIn.getSignedInAccountFromIntent(result.data).await()
            FirebaseManager.signInWithGoogleToken(
                account.idToken ?: throw IllegalStateException("Google returned no ID token"),
            )
        }
    }

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.tiernan_logo),
                contentDescription = "Tiernan AI logo",
                modifier = Modifier.size(96.dp).clip(RoundedCornerShape(24.dp)),
            )
            Text(
                text = "TIERNAN AI",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = "Your loyal, proactive AI companion",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // The intent is launched outside signIn, so busy stays false and the buttons stay
            // enabled until the Google result comes back.
            Button(
                onClick = { googleLauncher.launch(FirebaseManager.getGoogleSignInClient(context).signInIntent) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sign in with Google") }
            // A guest sign-in needs no intent and goes straight through the same wrapper.
            OutlinedButton(
                onClick = { signIn { FirebaseManager.signInAnonymously() } },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Continue as guest") }
            if (busy) CircularProgressIndicator()
            // The message stays until the next attempt clears it.
            message?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            }
        }
    }
}
