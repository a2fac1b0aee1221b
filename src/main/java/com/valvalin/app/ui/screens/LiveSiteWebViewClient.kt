/*
 * Routes WebView navigations by host: the site and its subdomains load in-app, anything else opens
 * through an ACTION_VIEW intent, and each history update copies canGoBack into Compose state.
 */
package com.valvalin.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * Keeps our own site in-app and hands external links to the system browser.
 * Also mirrors the WebView's back-history onto [canGoBackState].
 */
internal class LiveSiteWebViewClient(
    private val context: Context,
    private val canGoBackState: MutableState<Boolean>,
) : WebViewClient() {

    /**
     * Returning true tells the WebView the URL was handled elsewhere; a null host fails isSiteHost
     * and goes external too. A link that no installed app can open is dropped.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (isSiteHost(request.url.host)) return false // stay in-app for our own pages
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (e: ActivityNotFoundException) {
        }
        return true
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        canGoBackState.value = view.canGoBack()
    }
}
