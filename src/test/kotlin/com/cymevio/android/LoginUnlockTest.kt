package com.cymevio.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.cymevio.android.StartTestSupport.awaitText
import com.cymevio.android.StartTestSupport.choosePasscode
import com.cymevio.android.StartTestSupport.enterPasscode
import org.junit.Before
import org.junit.Test

/**
 * With a passcode set, the right passcode opens Home; a wrong one shows the error and counts,
 * and the fifth wrong one locks the screen with a countdown.
 */
class LoginUnlockTest : AppFromStart() {

    @Before
    fun setUp() {
        // First run through the app itself: choose ABC123, confirm, reach Home.
        ActivityScenario.launch(MainActivity::class.java).use { rule.choosePasscode("ABC123") }
    }

    @Test
    fun rightPasscodeOpensHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.awaitText("Enter passcode")
            rule.enterPasscode("ABC123")
            rule.awaitText("Add your first contact", timeoutMillis = 60_000)
        }
    }

    @Test
    fun wrongPasscodesShowTheErrorCountAndLockOut() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.awaitText("Enter passcode")
            rule.enterPasscode("ZZZ999")
            rule.awaitText("Incorrect passcode. Please try again.")
            scenario.onActivity { StartTestSupport.screenshot(it, "login_wrong_passcode") }

            // Attempts 2 to 4 keep the plain message; the fifth starts the 15-minute lockout.
            // Each one waits for the field to be enabled again, i.e. the previous check to finish.
            repeat(4) { attempt ->
                rule.waitUntil(30_000) {
                    rule.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty()
                }
                rule.enterPasscode("ZZZ99$attempt")
            }
            rule.awaitText("Locked")
            rule.onNodeWithText("Try again in 1", substring = true).assertIsDisplayed()
            scenario.onActivity { StartTestSupport.screenshot(it, "login_lockout") }
        }
    }
}
