/*
 * Renders a microphone button, a wake-word chip and a status line, all driven by the state flow of
 * one VoiceWakeManager kept for the composable's life. Taps pass through a shared permission
 * check. If RECORD_AUDIO is already granted, the chosen start method runs at once. Otherwise the
 * action is stored in pendingAction and the system dialog opens, and its result callback runs the
 * stored action. The manager is destroyed when the composable leaves composition.
 */
package com.valvalin.app.voice

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun VoiceMicControls(
    modifier: Modifier = Modifier,
    onWakeDetected: () -> Unit = {},
    onCommandReady: (String) -> Unit,
) {
    val context = LocalContext.current
    // Holds which start method to run once the permission result arrives; it is remembered so it
    // survives recomposition while the dialog is shown.
    val pendingAction = remember { mutableStateOf(PendingMicAction.NONE) }

    // Keyed on context, so a new manager is built only when context changes; the two callbacks are
    // captured at creation, and lambdas passed on later recompositions do not reach an existing
    // manager.
    val manager = remember(context) {
        VoiceWakeManager(
            context = context.applicationContext,
            onWakeDetected = onWakeDetected,
            onCommandReady = onCommandReady,
        )
    }
    val state by manager.state.collectAsState()

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Runs the action stored before the dialog opened; for example, a chip tap made
            // without permission ends here with WAKE_LOOP.
            when (pendingAction.value) {
                PendingMicAction.MANUAL -> manager.startManualMic()
                PendingMicAction.WAKE_LOOP -> manager.startWakeWordLoop()
                PendingMicAction.NONE -> Unit
            }
        }
        // Cleared on both grant and denial, so a denied request starts nothing and a stale action
        // cannot fire on a later grant.
        pendingAction.value = PendingMicAction.NONE
    }

    // Keyed on the same manager, so destroy also runs on the old instance whenever a new context
    // replaces it.
    DisposableEffect(manager) {
        onDispose { manager.destroy() }
    }

    // Idle and Error both count as inactive here, so after an error the button offers to start
    // again.
    val isWakeEnabled = state is VoiceState.ListeningForWakeWord
    val isCommandActive = state is VoiceState.ActiveCommand

    Column(
        modifier = modifier.padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Runs the action now, or remembers it and asks for RECORD_AUDIO first.
            val requestAndRun = { action: PendingMicAction ->
                if (manager.hasAudioPermission()) {
                    when (action) {
                        PendingMicAction.MANUAL -> manager.startManualMic()
                        PendingMicAction.WAKE_LOOP -> manager.startWakeWordLoop()
                        PendingMicAction.NONE -> Unit
                    }
                } else {
                    pendingAction.value = action
                    permissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                }
            }

            FilledTonalIconButton(
                onClick = {
                    if (isCommandActive || isWakeEnabled) {
                        manager.stop()
                    } else {
                        requestAndRun(PendingMicAction.MANUAL)
                    }
                },
                colors = if (isCommandActive) {
                    // The highlighted container appears only during a command, not while waiting
                    // for the wake word.
                    IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                    )
                } else {
                    IconButtonDefaults.filledTonalIconButtonColors()
                },
            ) {
                Icon(
                    imageVector = when {
                        isCommandActive -> Icons.Filled.GraphicEq
                        isWakeEnabled -> Icons.Filled.Mic
                        else -> Icons.Filled.MicOff
                    },
                    contentDescription = if (isCommandActive || isWakeEnabled) {
                        "Stop microphone"
                    } else {
                        "Activate microphone"
                    },
                )
            }

            FilterChip(
                selected = isWakeEnabled,
                onClick = {
                    if (isWakeEnabled) {
                        manager.stop()
                    } else {
                        requestAndRun(PendingMicAction.WAKE_LOOP)
                    }
                },
                label = {
                    Text(if (isWakeEnabled) "Hey Tiernan: On" else "Hey Tiernan: Off")
                },
            )
        }

        Text(
            text = when (val current = state) {
                VoiceState.Idle -> "Tap mic or enable Hey Tiernan"
                VoiceState.ListeningForWakeWord -> "Listening for \"Hey Tiernan\"..."
                is VoiceState.ActiveCommand -> {
                    // An empty partial transcript shows the placeholder instead of a blank line.
                    current.partialText.ifEmpty { "Listening for your command..." }
                }
                is VoiceState.Error -> current.message
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (state is VoiceState.Error) {
                // Only the Error state uses the error colour; every other state shares the muted
                // one.
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}
