/*
 * The live website in a WebView: our own pages stay in the app, other links open outside
 * (LiveSiteWebViewClient); a progress bar shows while a page loads (LiveSiteChromeClient), and
 * back steps back through the page history while there is any, then falls to the shell.
 */
package com.valvalin.app.ui.screens

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebsiteScreen(modifier: Modifier = Modifier) {
    val progress = remember { mutableIntStateOf(0) }
    val canGoBack = remember { mutableStateOf(false) }
    val webView = remember { mutableStateOf<WebView?>(null) }

    BackHandler(enabled = canGoBack.value) { webView.value?.goBack() }

    Column(modifier = modifier) {
        if (progress.intValue < 100) {
            LinearProgressIndicator(progress = { progress.intValue / 100f }, modifier = Modifier.fillMaxWidth())
        }
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = LiveSiteWebViewClient(context, canGoBack)
                    webChromeClient = LiveSiteChromeClient(progress)
                    loadUrl(SITE_URL)
                    webView.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
