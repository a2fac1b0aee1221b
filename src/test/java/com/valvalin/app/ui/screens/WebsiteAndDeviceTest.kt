/*
 * Robolectric tests of two drawer sections, the in-app website and the device status page. The
 * website test finds the WebView in the activity's view tree, feeds its WebViewClient hand-built
 * link requests, and drives back navigation through the WebView's history. The device test sets a
 * sticky battery broadcast and ActivityManager memory figures before opening the page. It then
 * checks the values shown and the telemetry document stored under the signed-in user's id.
 */
package com.valvalin.app.ui.screens

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valvalin.app.MainActivity
import com.valvalin.app.pressBack
import com.valvalin.app.firebase.FirebaseManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class WebsiteAndDeviceTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun signOut() = FirebaseManager.signOut()

    /**
     * Signs in anonymously, then opens the section by its drawer tag; the returned uid locates the
     * user's Firestore documents.
     */
    private fun open(section: String): String {
        val uid = runBlocking { FirebaseManager.signInAnonymously() }.uid
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithTag("drawer_$section").performClick()
        rule.waitForIdle()
        return uid
    }

    /**
     * Depth-first search of the view tree that returns the first WebView in child order, or null
     * when there is none.
     */
    private fun View.findWebView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

    /**
     * A main-frame GET made by a user gesture, enough to call the request form of
     * shouldOverrideUrlLoading.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun theWebsiteLoadsInAppAndSendsOutsideLinksOut() {
        open("Website")
        val webView = rule.activity.window.decorView.findWebView()!!
        assertEquals(SITE_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)

        val client = shadowOf(webView).webViewClient
        // false keeps a subdomain of the site inside the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, link("https://blog.portal.example/news")))
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        // true means the client took the outside link and passed it to the system as an
        // ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, link("https://elsewhere.example/")))
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://elsewhere.example/", started.dataString)
        // From here Robolectric resolves started intents and fails those no activity handles, yet
        // the client must still claim the unknown scheme without the test failing.
        shadowOf(rule.activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, link("nothing-handles-this:thing")))

        // Two history entries let the WebView go back, and the history update tells the client the
        // page is now /about, so the first back goes back inside the WebView.
        rule.runOnUiThread {
            shadowOf(webView).pushEntryToHistory(SITE_URL)
            shadowOf(webView).pushEntryToHistory("$SITE_URL/about")
            client.doUpdateVisitedHistory(webView, "$SITE_URL/about", false)
        }
        rule.pressBack()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // Reporting the root page again lets the next back leave the site for home.
        rule.runOnUiThread { client.doUpdateVisitedHistory(webView, SITE_URL, false) }
        rule.pressBack()
        rule.onNodeWithTag("topBarTitle").assertTextEquals("TIERNAN AI")
    }


    @Test
    fun deviceStatusShowsBatteryAndMemoryAndSavesThem() {
        // Sent before the page opens, so it is already sticky when read: 21 on a scale of 50 is
        // 42%, which batteryLevelOf rates Low.
        rule.activity.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING),
        )
        val activityManager = rule.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 1 GiB free of 4 GiB, in bytes, is 1024 and 4096 MB, so 3072 MB are used, shown as 3.0
        // GB.
        shadowOf(activityManager).setMemoryInfo(
            ActivityManager.MemoryInfo().apply {
                availMem = 1024L * 1024 * 1024
                totalMem = 4096L * 1024 * 1024
            },
        )
        val uid = open("Device")

        rule.onNodeWithText("42%").assertIsDisplayed()
        rule.onNodeWithText("Low · Charging").assertIsDisplayed()
        rule.onNodeWithText("3.0 GB used").assertIsDisplayed()
        // The page's figures are stored at users/{uid}/telemetry/latest.
        val saved = runBlocking {
            FirebaseManager.getDb().collection("users").document(uid)
                .collection("telemetry").document("latest").get().await()
        }
        // assertEquals compares boxed values, so these also pin the stored types: an Int percent
        // and Long megabyte counts.
        assertEquals(42, saved.get("batteryPercent"))
        assertEquals(true, saved.get("isCharging"))
        assertEquals(1024L, saved.get("availableMemoryMb"))
        assertEquals(4096L, saved.get("totalMemoryMb"))
    }
}
