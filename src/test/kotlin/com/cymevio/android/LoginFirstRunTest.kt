/*
 * Runs the first-run passcode flow from a fresh launch of MainActivity: a passcode is entered and
 * confirmed, and the test checks that it either reaches Home or is refused back to the create
 * step.
 */
package com.cymevio.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.cymevio.android.StartTestSupport.awaitText
import com.cymevio.android.StartTestSupport.enterPasscode
import org.junit.Test

/**
 * On first run the user chooses a passcode and confirms it, and lands on Home; a confirmation
 * that differs is refused and the setup starts over.
 */
class LoginFirstRunTest : AppFromStart() {

    @Test
    fun chosenAndConfirmedPasscodeOpensHome() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.awaitText("Create a passcode")
            rule.enterPasscode("abc123")
            rule.awaitText("Confirm passcode")
            scenario.onActivity { StartTestSupport.screenshot(it, "login_confirm_passcode") }
            // The first entry was typed in lower case and this confirmation in upper case, yet
            // Home is still expected after it.
            rule.enterPasscode("ABC123")

            // Waits up to 60 seconds for Home's empty contact list text.
            rule.awaitText("Add your first contact", timeoutMillis = 60_000)
            scenario.onActivity { StartTestSupport.screenshot(it, "login_first_run_home") }
        }
    }

    @Test
    fun mismatchedConfirmationIsRefused() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.awaitText("Create a passcode")
            rule.enterPasscode("ABC123")
            rule.awaitText("Confirm passcode")
            rule.enterPasscode("XYZ789")

            rule.awaitText("Passcodes do not match. Please try again.")
            // After the mismatch the create step shows again, so setup restarts from the first
            // entry.
            rule.onNodeWithText("Create a passcode").assertIsDisplayed()
            scenario.onActivity { StartTestSupport.screenshot(it, "login_mismatch") }
        }
    }
}
