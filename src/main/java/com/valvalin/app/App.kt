package com.valvalin.app

import androidx.compose.runtime.Composable
import com.valvalin.app.ui.TiernanApp
import com.valvalin.app.ui.theme.ValvaLinTheme

/** The whole app, in the app's theme. */
@Composable
fun App() {
    ValvaLinTheme {
        TiernanApp()
    }
}
