/*
 * Stand-in for Firebase AI Logic's request and response types (com.google.firebase:firebase-ai,
 * which no registry here serves); see FirebaseAI.kt.
 */
package com.google.firebase.ai.type

import android.graphics.Bitmap

/** One turn of a request: its text and image parts, in order. */
class Content internal constructor(val role: String?, internal val parts: List<Any>) {
    class Builder {
        internal val parts = mutableListOf<Any>()

        fun text(text: String) = apply { parts += text }

        fun image(image: Bitmap) = apply { parts += image }
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content =
    Content(role, Content.Builder().apply(init).parts)

class GenerateContentResponse internal constructor(val text: String?)

class GenerativeBackend private constructor() {
    companion object {
        fun agentPlatform() = GenerativeBackend()
    }
}
