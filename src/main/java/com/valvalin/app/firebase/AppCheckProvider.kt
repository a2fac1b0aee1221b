package com.valvalin.app.firebase

import com.google.firebase.appcheck.AppCheckProviderFactory
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory

/**
 * Resolves the App Check provider factory.
 *
 * Always returns the DebugAppCheckProviderFactory.
 */
object AppCheckProvider {
    /** Human-readable name of the provider for logging. */
    const val NAME = "DebugAppCheckProviderFactory"

    /** The App Check factory object. */
    fun factory(): AppCheckProviderFactory {
        return DebugAppCheckProviderFactory.getInstance()
    }
}
