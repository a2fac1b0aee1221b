package com.valvalin.app

import android.app.Application
import com.valvalin.app.firebase.FirebaseManager

/**
 * Application entry point. Installs App Check on startup.
 */
class TiernanApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseManager.initAppCheck()
    }
}
