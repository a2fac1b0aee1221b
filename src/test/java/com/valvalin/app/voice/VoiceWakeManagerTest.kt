/*
 * Robolectric test of VoiceWakeManager's wake-word loop on the main looper. It drives the latest
 * SpeechRecognizer with results, partial results and errors, and checks the manager's state flow
 * and its two callbacks. Helpers build recognition result bundles, fetch the current recognizer,
 * and advance the looper clock between listening sessions.
 */
package com.valvalin.app.voice

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoiceWakeManagerTest {
    private fun heard(vararg transcripts: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*transcripts))
    }

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun theWakeWordLoopTakesTrailingAndFollowingCommandsAndRidesOutRecoverableErrors() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A recognition service registered for RecognitionService.SERVICE_INTERFACE lets
        // SpeechRecognizer report that recognition is available.
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        var wakes = 0
        val commands = mutableListOf<String>()
        val manager = VoiceWakeManager(app, onWakeDetected = { wakes++ }, onCommandReady = { commands += it })

        manager.startWakeWordLoop()
        idle(0)
        assertEquals(VoiceState.ListeningForWakeWord, manager.state.value)
        // Of the two alternatives, the one with the wake phrase counts; the text after it, without
        // punctuation, becomes the command at once, so the loop stays in ListeningForWakeWord.
        recognizer().triggerOnResults(heard("what a day", "Hey Tiernan, open mail!"))
        assertEquals(listOf("open mail"), commands)
        assertEquals(VoiceState.ListeningForWakeWord, manager.state.value)

        // Advances the looper clock so the manager's next listening session is running before the
        // next result arrives.
        idle(300)
        // A bare wake phrase opens an ActiveCommand with no partial text; later partial results
        // show in the state, and the final result becomes the command, bringing wakes to 2.
        recognizer().triggerOnResults(heard("hey tiernan"))
        assertEquals(VoiceState.ActiveCommand(), manager.state.value)
        idle(200)
        recognizer().triggerOnPartialResults(heard("play some"))
        assertEquals(VoiceState.ActiveCommand(partialText = "play some"), manager.state.value)
        recognizer().triggerOnResults(heard("play some music"))
        assertEquals(listOf("open mail", "play some music"), commands)
        assertEquals(2, wakes)

        idle(300)
        // A result without the wake phrase is dropped and ERROR_NO_MATCH keeps the loop listening,
        // while ERROR_NETWORK turns into an Error that carries its code.
        recognizer().triggerOnResults(heard("no wake phrase here"))
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(VoiceState.ListeningForWakeWord, manager.state.value)
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals(SpeechRecognizer.ERROR_NETWORK, (manager.state.value as VoiceState.Error).code)
        assertEquals(listOf("open mail", "play some music"), commands)

        manager.stop()
        // Lets any work posted by stop run before the Idle state is checked.
        idle(0)
        assertEquals(VoiceState.Idle, manager.state.value)
    }
}
