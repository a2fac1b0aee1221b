/*
 * Robolectric Compose tests that drive MainActivity from the sign-in screen into the app shell on
 * a 360x800 dp screen. Sign-in happens three ways: by the guest button, by answering the Google
 * account picker with a result intent, or directly through FirebaseManager. Helpers click the
 * Google button and feed its result back, build the greeting the home screen should show, and find
 * a home quick action apart from its drawer twin. The After hook signs out, so the next test opens
 * on the sign-in screen again.
 */
package com.valvalin.app.ui

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.valvalin.app.MainActivity
import com.valvalin.app.pressBack
import com.valvalin.app.firebase.FirebaseManager
import com.valvalin.app.ui.navigation.TiernanDestination
import com.valvalin.app.ui.screens.greetingForHour
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SignInAndShellTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun signOut() = FirebaseManager.signOut()

    /**
     * Rebuilds the home greeting from the current hour, so hour 9 with "Ada" gives "Good morning,
     * Ada"; "there" matches what firstNameOf returns for a missing name.
     */
    private fun greeting(firstName: String) =
        "${greetingForHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))}, $firstName"

    private fun answerGoogleSignIn(resultCode: Int, data: Intent?) {
        rule.onNodeWithText("Sign in with Google").performClick()
        val shadow = shadowOf(rule.activity)
        // Robolectric records the picker intent that the click started, and this hands the chosen
        // code and extras back to the activity as the picker's answer;
        // getSignedInAccountFromIntent turns a KEY_ACCOUNT_NAME extra into an account and fails
        // the task when the extra is absent.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, data)
        rule.waitForIdle()
    }

    /**
     * A destination's subtitle appears both on its home card and on its drawer item, so excluding
     * the drawer tag must leave exactly one node, scrolled into view on the small screen.
     */
    private fun quickAction(destination: TiernanDestination) =
        rule.onAllNodesWithText(destination.subtitle).filterToOne(!hasTestTag("drawer_${destination.name}")).performScrollTo()


    @Test
    fun guestSignInOpensHome() {
        rule.onNodeWithText("Continue as guest").performClick()
        rule.onNodeWithText(greeting("there")).assertIsDisplayed()
        rule.onNodeWithTag("topBarTitle").assertTextEquals("TIERNAN AI")
    }

    @Test
    fun googleSignInGreetsTheAccountAndSignOutFromAccountSignsGoogleOut() {
        // The email becomes the token's sub and email claims and displayName its name claim, and
        // the greeting uses only the first word, "Ada".
        answerGoogleSignIn(
            Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ada@example.com").putExtra("displayName", "Ada Lovelace"),
        )
        rule.onNodeWithText(greeting("Ada")).assertIsDisplayed()
        // getLastSignedInAccount keeps the account until GoogleSignInClient.signOut clears it, so
        // the final assertion shows the account screen signed out of Google as well as Firebase.
        assertNotNull(GoogleSignIn.getLastSignedInAccount(rule.activity))

        quickAction(TiernanDestination.Account).performClick()
        rule.onNodeWithText("ada@example.com").assertIsDisplayed()
        // The account screen and the drawer both offer "Sign out"; this clicks the account
        // screen's one.
        rule.onAllNodesWithText("Sign out").filterToOne(!hasTestTag("drawer_SignOut")).performClick()
        rule.onNodeWithText("Continue as guest").assertIsDisplayed()
        assertNull(FirebaseManager.getCurrentUser())
        assertNull(GoogleSignIn.getLastSignedInAccount(rule.activity))
    }

    @Test
    fun cancelledGoogleSignInShowsAMessageAndStays() {
        // With no data there is no account name, so the sign-in task fails and the screen must
        // show a cancel message while staying on sign-in with no user.
        answerGoogleSignIn(Activity.RESULT_CANCELED, null)
        rule.onNodeWithText("cancelled", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Continue as guest").assertIsDisplayed()
        assertNull(FirebaseManager.getCurrentUser())
    }

    @Test
    fun quickActionsAndTheDrawerNavigateAndBackReturnsHome() {
        // Signing in directly skips the sign-in screen, and the shell opens on home.
        runBlocking { FirebaseManager.signInAnonymously() }
        quickAction(TiernanDestination.Device).performClick()
        rule.onNodeWithTag("topBarTitle").assertTextEquals("Device Status")
        rule.pressBack()
        rule.onNodeWithTag("topBarTitle").assertTextEquals("TIERNAN AI")

        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithTag("drawer_Website").performClick()
        rule.onNodeWithTag("topBarTitle").assertTextEquals("portal.example")
        rule.onNodeWithContentDescription("Open menu").performClick()
        // The drawer marks the section that is showing as selected.
        rule.onNodeWithTag("drawer_Website").assertIsDisplayed().assertIsSelected()
        // The first back only closes the open drawer and leaves the site page up; the second back
        // returns home.
        rule.pressBack()
        rule.onNodeWithTag("drawer_Website").assertIsNotDisplayed()
        rule.onNodeWithTag("topBarTitle").assertTextEquals("portal.example")
        rule.pressBack()
        rule.onNodeWithTag("topBarTitle").assertTextEquals("TIERNAN AI")

        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithTag("drawer_SignOut").performClick()
        rule.onNodeWithText("Continue as guest").assertIsDisplayed()
    }
}
