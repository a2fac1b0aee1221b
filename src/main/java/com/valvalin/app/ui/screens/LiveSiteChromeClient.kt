/*
 * Feeds WebView load progress into a Compose MutableIntState so observers recompose as the page
 * loads.
 */
package com.valvalin.app.ui.screens

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState

/** Publishes the page's reported load progress to [progressState]. */
internal class LiveSiteChromeClient(
    private val progressState: MutableIntState,
) : WebChromeClient() {
    /**
     * newProgress runs from 0 to 100 and is stored unchanged.
     */
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        progressState.intValue = newProgress
    }
}
