/*
 * Decides between the sign-in screen and the signed-in shell from Firebase auth state, then hosts
 * the signed-in app as a navigation drawer around a scaffold whose body swaps between sections.
 * TiernanApp keeps the current Firebase user in Compose state and updates it from an auth
 * listener; any non-null user is mapped to a UserProfile and handed to TiernanShell. The shell
 * owns the selected destination, the open chat conversation id and the drawer state, and passes
 * one navigate lambda to both the drawer and the home screen. TiernanDrawer only renders and
 * reports clicks; all state changes happen in the shell.
 */
package com.valvalin.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.valvalin.app.R
import com.valvalin.app.firebase.FirebaseManager
import com.valvalin.app.models.UserProfile
import com.valvalin.app.models.toProfile
import com.valvalin.app.ui.navigation.TiernanDestination
import com.valvalin.app.ui.screens.AccountScreen
import com.valvalin.app.ui.screens.ChatBackend
import com.valvalin.app.ui.screens.ChatScreen
import com.valvalin.app.ui.screens.DeviceScreen
import com.valvalin.app.ui.screens.FirebaseChatBackend
import com.valvalin.app.ui.screens.HomeScreen
import com.valvalin.app.ui.screens.SignInScreen
import com.valvalin.app.ui.screens.WebsiteScreen
import kotlinx.coroutines.launch

@Composable
fun TiernanApp() {
    // Seeded from the manager's current user so the first frame already shows the right screen,
    // before any listener callback arrives.
    var currentUser by remember { mutableStateOf(FirebaseManager.getCurrentUser()) }

    // Keyed on Unit, so the listener is registered once for as long as TiernanApp is composed and
    // removed on dispose, keeping the auth object from holding a stale callback.
    DisposableEffect(Unit) {
        val listener = FirebaseAuth.AuthStateListener { auth ->
            currentUser = auth.currentUser
        }
        FirebaseManager.getAuth().addAuthStateListener(listener)
        onDispose { FirebaseManager.getAuth().removeAuthStateListener(listener) }
    }

    // Copied to a local val because a delegated var cannot be smart-cast; the null check below
    // then types user as non-null.
    val user = currentUser
    // When sign-out sets the user to null, TiernanShell leaves composition and its remembered and
    // saveable state (destination, conversation id, scope) is discarded, so the next sign-in
    // starts at Home.
    if (user == null) {
        SignInScreen()
    } else {
        TiernanShell(user.toProfile())
    }
}

/**
 * Parameters after user let callers swap the chat backend, the sign-out action and voice support;
 * the defaults wire the real Firebase implementations.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TiernanShell(
    user: UserProfile,
    // null = use the real FirebaseManager sign-out.
    onSignOut: (() -> Unit)? = null,
    chatBackend: ChatBackend = FirebaseChatBackend,
    voiceAvailable: Boolean = true,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Saveable state survives rotation and process recreation, so the same section stays open; it
    // lives here rather than in the screens because each screen leaves composition when another is
    // selected.
    var destination by rememberSaveable { mutableStateOf(TiernanDestination.Home) }
    // Held in the shell so leaving Chat and coming back reopens the same conversation; null means
    // ChatScreen has no conversation yet and reports one through onConversationChanged.
    var chatConversationId by rememberSaveable { mutableStateOf<String?>(null) }
    // Opening and closing the drawer are suspending animations, so the close runs in the shell's
    // scope while the destination changes at once.
    val navigate: (TiernanDestination) -> Unit = { target ->
        destination = target
        scope.launch { drawerState.close() }
    }
    // Remembered per context unless a sign-out callback is supplied.
    val signOut = onSignOut ?: remember(context) { { FirebaseManager.signOut(context) } }

    // Back closes an open drawer first; with the drawer closed, back from any
    // section other than Home returns to Home.
    BackHandler(enabled = drawerState.isOpen) { scope.launch { drawerState.close() } }
    // The two enabled conditions never overlap because the drawer is always either open or closed;
    // on Home with the drawer closed neither handler is enabled, so back passes to the activity.
    BackHandler(enabled = drawerState.isClosed && destination != TiernanDestination.Home) {
        destination = TiernanDestination.Home
    }

    // Drawer content is rebuilt with the current destination so the highlighted item follows every
    // navigation.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            TiernanDrawer(
                user = user,
                selected = destination,
                onSelect = navigate,
                onSignOut = signOut,
            )
        },
    ) {
        // innerPadding from the scaffold keeps section content below the top bar; every section
        // receives it through contentModifier.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = if (destination == TiernanDestination.Home) "TIERNAN AI" else destination.title,
                            fontWeight = FontWeight.Bold,
                            // Stable handle for instrumented tests.
                            modifier = Modifier.testTag("topBarTitle"),
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(Icons.Default.Menu, contentDescription = "Open menu")
                        }
                    },
                    actions = {
                        Text(
                            text = "4.0",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(end = 12.dp),
                        )
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                )
            },
        ) { innerPadding ->
            val contentModifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)

            // One branch per destination, so adding a TiernanDestination entry needs a matching
            // branch here.
            when (destination) {
                TiernanDestination.Home -> HomeScreen(
                    user = user,
                    onNavigate = navigate,
                    modifier = contentModifier,
                )
                // signedInScope is the shell's remembered scope, so coroutines ChatScreen launches
                // in it are cancelled when the shell leaves composition, for example after
                // sign-out.
                TiernanDestination.Chat -> ChatScreen(
                    conversationId = chatConversationId,
                    onConversationChanged = { chatConversationId = it },
                    modifier = contentModifier,
                    backend = chatBackend,
                    signedInScope = scope,
                    voiceAvailable = voiceAvailable,
                )
                // Website and Device only take the shared modifier and hold no state from the
                // shell.
                TiernanDestination.Website -> WebsiteScreen(contentModifier)
                TiernanDestination.Device -> DeviceScreen(contentModifier)
                // Receives the same sign-out action as the drawer, so both entry points behave the
                // same way.
                TiernanDestination.Account -> AccountScreen(
                    user = user,
                    onSignOut = signOut,
                    modifier = contentModifier,
                )
            }
        }
    }
}

/**
 * Renders a header with logo and user name, one item per destination in enum declaration order,
 * and a sign-out item pinned to the bottom; it changes no state itself and only calls onSelect or
 * onSignOut.
 */
@Composable
private fun TiernanDrawer(
    user: UserProfile,
    selected: TiernanDestination,
    onSelect: (TiernanDestination) -> Unit,
    onSignOut: () -> Unit,
) {
    ModalDrawerSheet(
        drawerContainerColor = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.tiernan_logo),
                contentDescription = "Tiernan AI logo",
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(12.dp)),
            )
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    text = "TIERNAN AI",
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Falls back from display name to email to a fixed label, so the header is never
                // blank when the profile lacks both.
                Text(
                    text = user.displayName ?: user.email ?: "Signed in",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(8.dp))

        // Test tags are built from the enum constant name, e.g. drawer_Chat, so renaming an entry
        // changes the tag instrumented tests look up.
        TiernanDestination.entries.forEach { destination ->
            NavigationDrawerItem(
                modifier = Modifier
                    .padding(NavigationDrawerItemDefaults.ItemPadding)
                    .testTag("drawer_${destination.name}"),
                label = {
                    Column {
                        Text(text = destination.title, fontWeight = FontWeight.SemiBold)
                        Text(
                            text = destination.subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                icon = { Icon(imageVector = destination.icon, contentDescription = null) },
                selected = destination == selected,
                onClick = { onSelect(destination) },
                colors = NavigationDrawerItemDefaults.colors(
                    selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            )
        }

        // Takes all remaining vertical space in the sheet's column, pushing the divider, sign-out
        // item and version label to the bottom.
        Spacer(Modifier.weight(1f))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Never shown as selected; the click calls onSignOut without closing the drawer, and with
        // the real sign-out the auth listener then swaps the whole shell for SignInScreen.
        NavigationDrawerItem(
            label = { Text("Sign out") },
            selected = false,
            onClick = onSignOut,
            modifier = Modifier
                .padding(NavigationDrawerItemDefaults.ItemPadding)
                .testTag("drawer_SignOut"),
            icon = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) },
        )
        // Shows the same version as the "4.0" label in the top bar; both are literals, so a
        // version change must update each.
        Text(
            text = "Tiernan 4.0",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.padding(start = 28.dp, top = 4.dp, bottom = 16.dp),
        )
    }
}
