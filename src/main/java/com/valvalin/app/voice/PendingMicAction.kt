/*
 * Three-way marker: none, manual, or wake-word loop.
 */
package com.valvalin.app.voice

enum class PendingMicAction {
    NONE,
    MANUAL,
    WAKE_LOOP
}
