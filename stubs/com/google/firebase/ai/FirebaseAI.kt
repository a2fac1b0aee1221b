/*
 * Stand-in for Firebase AI Logic (com.google.firebase:firebase-ai, which no registry here serves).
 * No model runs here: generateContent answers with a reply made from the request (the model's
 * name, the prompt's text and whether an image came with it). A model name put in
 * FirebaseAI.unavailableModels is refused with an exception, as the service refuses a model it
 * cannot serve, so that callers' fallback paths run.
 */
package com.google.firebase.ai

import android.graphics.Bitmap
import com.google.firebase.Firebase
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerativeBackend
import java.util.concurrent.ConcurrentHashMap

@Suppress("UNUSED_PARAMETER")
fun Firebase.ai(backend: GenerativeBackend): FirebaseAI = FirebaseAI

object FirebaseAI {
    /** Model names that the service refuses. */
    val unavailableModels: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Suppress("UNUSED_PARAMETER")
    fun generativeModel(modelName: String, systemInstruction: Content? = null) = GenerativeModel(modelName)
}

class GenerativeModel internal constructor(private val modelName: String) {
    suspend fun generateContent(prompt: Content): GenerateContentResponse {
        if (modelName in FirebaseAI.unavailableModels) {
            throw IllegalStateException("Model $modelName is unavailable")
        }
        val text = prompt.parts.filterIsInstance<String>().joinToString(" ")
        val image = if (prompt.parts.any { it is Bitmap }) " (with an image)" else ""
        return GenerateContentResponse("[$modelName] You said$image: $text")
    }
}
