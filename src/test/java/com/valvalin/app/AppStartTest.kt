/*
 * Checks under Robolectric that MainActivity starts signed out, showing both sign-in buttons, and
 * that App Check's installed provider factory is the debug factory's shared instance.
 */
package com.valvalin.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsSignedOutOnTheSignInScreenWithAppCheckInstalled() {
        rule.onNodeWithText("Sign in with Google").assertIsDisplayed()
        rule.onNodeWithText("Continue as guest").assertIsDisplayed()
        // assertSame compares identity, so the check relies on getInstance returning one shared
        // factory.
        assertSame(DebugAppCheckProviderFactory.getInstance(), FirebaseAppCheck.getInstance().installedProviderFactory)
    }
}
