package com.cymevio.android

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.cymevio.android.StartTestSupport.awaitText
import com.cymevio.android.StartTestSupport.choosePasscode
import com.cymevio.android.StartTestSupport.enterPasscode
import org.junit.Test

/**
 * From the app's start: a passcode with letters is changed through Settings → Security →
 * Change Passcode, typed on the keyboard as at login; the next launch takes only the new one.
 */
class PasscodeChangeFromStartTest : AppFromStart() {

    @Test
    fun passcodeWithLettersIsChangedAndTheNextLaunchTakesOnlyTheNewOne() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.choosePasscode("Q7W3E9")
            // The bottom bar's Settings; Home's header button carries the same label.
            rule.onAllNodesWithContentDescription("Settings").onLast().performClick()
            rule.awaitText("Security")
            rule.onNodeWithText("Security").performScrollTo().performClick()
            rule.awaitText("Change Passcode")
            rule.onNodeWithText("Change Passcode").performClick()
            rule.awaitText("Enter your current passcode")
            rule.enterPasscode("Q7W3E9")
            rule.awaitText("Enter a new passcode")
            rule.enterPasscode("K4R8T2")
            rule.awaitText("Confirm the new passcode")
            rule.enterPasscode("K4R8T2")
            // Saved: the screen closes back to Security.
            rule.waitUntil(30_000) { rule.onAllNodesWithText("Confirm the new passcode").fetchSemanticsNodes().isEmpty() }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.awaitText("Enter passcode")
            rule.enterPasscode("Q7W3E9")
            rule.awaitText("Incorrect passcode. Please try again.")
            rule.enterPasscode("K4R8T2")
            rule.awaitText("Add your first contact", timeoutMillis = 60_000)
        }
    }
}
