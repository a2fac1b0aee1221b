/*
 * The Account section: the signed-in profile's name, email and uid, and a sign-out button.
 */
package com.valvalin.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valvalin.app.models.UserProfile
import com.valvalin.app.ui.theme.RuneCyan

/**
 * Stateless: it only renders the given user and passes the sign-out tap to onSignOut, so whatever
 * follows a sign-out, such as leaving this screen, is up to the caller.
 */
@Composable
fun AccountScreen(
    user: UserProfile,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scrolling is applied before padding, so the 16 dp inset scrolls with the content instead of
    // staying fixed around the viewport; spacedBy puts 16 dp between the header row, both sections
    // and the button.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon = Icons.Filled.AccountCircle, tint = RuneCyan)
            Spacer(Modifier.width(12.dp))
            // The same fallbacks as the drawer header.
            Text(
                text = user.displayName ?: user.email ?: "Signed in",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        // A null email shows the fixed text "No email" instead of an empty subtitle line.
        SectionHeader(title = "Email", subtitle = user.email ?: "No email")
        // The uid is shown exactly as the profile holds it, with no formatting or fallback.
        SectionHeader(title = "User ID", subtitle = user.uid)
        // The error-container colours set sign-out apart from ordinary actions; the tap goes
        // straight to onSignOut with no confirmation step.
        Button(
            onClick = onSignOut,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
        ) {
            // No content description is given because the "Sign out" text inside the same button
            // already labels it for accessibility services.
            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Sign out")
        }
    }
}
