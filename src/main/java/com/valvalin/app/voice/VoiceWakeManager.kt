/*
 * Drives Android's SpeechRecognizer in two modes: a continuous loop that waits for a wake phrase
 * and then a command, or a single manual command capture. startWakeWordLoop and startManualMic set
 * the keepAlive and awaitingCommand flags, then launchRecognizer posts a recognition session to
 * the main looper. On each result or error, the listener reads those flags to decide whether to
 * emit a command, switch to command capture, restart, or go idle. Progress is published through
 * state, and every recognizer call runs on mainHandler's main thread.
 */
package com.valvalin.app.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

/**
 * wakePhrases are matched with contains against text lowercased with Locale.ROOT, so they only
 * match if given in lowercase.
 */
class VoiceWakeManager(
    private val context: Context,
    private val wakePhrases: List<String> = listOf("hey tiernan", "hey tiernen"),
    private val onWakeDetected: () -> Unit = {},
    private val onCommandReady: (String) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    // Set only by the wake-word loop; it decides whether a session restarts after results or
    // recoverable errors.
    private var keepAlive = false
    // When true, the next result is taken as the command text instead of being scanned for a wake
    // phrase.
    private var awaitingCommand = false

    private val _state = MutableStateFlow<VoiceState>(VoiceState.Idle)
    val state: StateFlow<VoiceState> = _state.asStateFlow()

    fun hasAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    fun startWakeWordLoop() {
        if (!hasAudioPermission()) {
            _state.value = VoiceState.Error(
                code = -1,
                message = "RECORD_AUDIO permission not granted",
            )
            return
        }
        // Error codes -1 and -2 are local values, kept apart from the recognizer's own error codes
        // that onError passes through.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            _state.value = VoiceState.Error(
                code = -2,
                message = "Speech recognition unavailable on device",
            )
            return
        }
        keepAlive = true
        awaitingCommand = false
        _state.value = VoiceState.ListeningForWakeWord
        launchRecognizer()
    }

    fun startManualMic() {
        if (!hasAudioPermission()) {
            _state.value = VoiceState.Error(
                code = -1,
                message = "RECORD_AUDIO permission not granted",
            )
            return
        }
        keepAlive = false
        awaitingCommand = true
        _state.value = VoiceState.ActiveCommand()
        launchRecognizer()
    }

    fun stop() {
        keepAlive = false
        awaitingCommand = false
        // Dropping pending callbacks cancels any delayed restart from scheduleRestart, so
        // listening is not revived after stop.
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.post {
            recognizer?.stopListening()
            recognizer?.cancel()
            _state.value = VoiceState.Idle
        }
    }

    fun destroy() {
        stop()
        // This block is queued after the one posted by stop, so cancel and the Idle state come
        // before the recognizer is destroyed.
        mainHandler.post {
            recognizer?.destroy()
            recognizer = null
        }
    }

    private fun launchRecognizer() {
        mainHandler.post {
            // The recognizer is created once and reused for every restart, with the listener
            // attached only at creation.
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
                    setRecognitionListener(listener)
                }
            }
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                )
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Up to three alternatives come back, and onResults checks each of them for a wake
                // phrase.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            }
            recognizer?.startListening(intent)
        }
    }

    private fun scheduleRestart(delayMs: Long = 250) {
        // With both flags false, for example after a manual command finishes, nothing is scheduled
        // and the session simply ends.
        if (!keepAlive && !awaitingCommand) return
        mainHandler.postDelayed({ launchRecognizer() }, delayMs)
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}

        override fun onBeginningOfSpeech() {}

        override fun onRmsChanged(rmsdB: Float) {}

        override fun onBufferReceived(buffer: ByteArray?) {}

        override fun onEndOfSpeech() {}

        override fun onError(error: Int) {
            // No match and speech timeout are expected while listening for the wake word.
            val isRecoverable = error == SpeechRecognizer.ERROR_NO_MATCH ||
                error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
            // In the loop, no match or a timeout is routine. Any pending command is dropped, and
            // listening for the wake phrase resumes after 300 ms.
            if (isRecoverable && keepAlive) {
                awaitingCommand = false
                _state.value = VoiceState.ListeningForWakeWord
                scheduleRestart(300)
                return
            }
            // Other errors are published as-is. The loop retries after a longer 1200 ms pause,
            // while manual mode stays in the error state.
            if (!isRecoverable) {
                _state.value = VoiceState.Error(error, "SpeechRecognizer error $error")
                if (keepAlive) scheduleRestart(1200)
            } else {
                _state.value = VoiceState.Idle
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val partial = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.trim()
                .orEmpty()
            if (partial.isEmpty()) return
            // Partials only update the shown transcript; a command is emitted only from onResults.
            if (awaitingCommand) {
                _state.value = VoiceState.ActiveCommand(partialText = partial)
            } else if (wakePhrases.any { partial.lowercase(Locale.ROOT).contains(it) }) {
                // A wake phrase heard mid-utterance only changes the displayed state.
                // awaitingCommand stays false, so onResults still does the real wake handling.
                _state.value = VoiceState.ActiveCommand(partialText = partial.stripWakePhrase())
            }
        }

        override fun onResults(results: Bundle?) {
            val transcripts = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                .orEmpty()
            val text = transcripts.firstOrNull()?.trim().orEmpty()
            // The flag is cleared before restarting, so the next session scans for the wake phrase
            // again. Empty text emits nothing.
            if (awaitingCommand) {
                awaitingCommand = false
                if (text.isNotEmpty()) {
                    onCommandReady(text)
                }
                if (keepAlive) {
                    _state.value = VoiceState.ListeningForWakeWord
                    scheduleRestart()
                } else {
                    _state.value = VoiceState.Idle
                }
                return
            }

            // Every alternative is checked, so a wake phrase in the second or third guess still
            // counts.
            val wakeMatch = transcripts.firstOrNull { raw ->
                val normalized = raw.lowercase(Locale.ROOT)
                wakePhrases.any { normalized.contains(it) }
            }
            if (wakeMatch != null) {
                onWakeDetected()
                // Example: "Hey Tiernan, open mail" matches "hey tiernan" at index 0, and the rest
                // after 11 characters, ", open mail", is stripped to "open mail".
                val trailing = wakeMatch.stripWakePhrase()
                if (trailing.isNotEmpty()) {
                    onCommandReady(trailing)
                    if (keepAlive) {
                        _state.value = VoiceState.ListeningForWakeWord
                        scheduleRestart()
                    } else {
                        _state.value = VoiceState.Idle
                    }
                } else {
                    // A bare wake phrase starts a new session 150 ms later that captures the
                    // command. This restart happens even outside the loop, because awaitingCommand
                    // is now true.
                    awaitingCommand = true
                    _state.value = VoiceState.ActiveCommand()
                    scheduleRestart(150)
                }
            } else if (keepAlive) {
                scheduleRestart()
            } else {
                _state.value = VoiceState.Idle
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    // Returns the text after the first matching wake phrase, or the whole trimmed text if none matches.
    private fun String.stripWakePhrase(): String {
        val lowered = lowercase(Locale.ROOT)
        val phrase = wakePhrases.firstOrNull { lowered.contains(it) } ?: return trim()
        // The index found in the lowercased copy is used to cut the original string, so its
        // original casing is kept.
        val idx = lowered.indexOf(phrase)
        return substring(idx + phrase.length).trim(' ', ',', '.', '!', '?')
    }
}
