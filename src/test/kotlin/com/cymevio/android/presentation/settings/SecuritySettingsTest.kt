/*
 * Tests the security settings screen and the passcode change screen. Both are backed by a passcode
 * service and a panic PIN service that share the rig's preferences, keys and one encryption
 * service. The panic PIN service is given the passcode service, so it can refuse a PIN that
 * matches the passcode. Each test first registers a user with a known passcode, then drives the
 * screen and checks the services' stored state. Navigation callbacks are recorded in local
 * variables, so the test can assert which route the screen asked for.
 */
package com.cymevio.android.presentation.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.cymevio.android.data.DataTestRig
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.settings.PasscodeChangeScreen
import com.cymevio.android.presentation.screens.settings.PasscodeChangeViewModel
import com.cymevio.android.presentation.screens.settings.SecuritySettingsScreen
import com.cymevio.android.presentation.screens.settings.SecuritySettingsViewModel
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.service.encryption.EncryptionServiceImpl
import com.cymevio.android.service.security.PanicPinServiceImpl
import com.cymevio.android.service.security.PasscodeServiceImpl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Security settings (relay-only, panic PIN set and removed, passcode reset) and passcode
 * change, through their screens, real view models and the real passcode and panic PIN services
 * on the test preferences and keystore stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class SecuritySettingsTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    private val rig = DataTestRig()
    /**
     * One instance is passed to both services below.
     */
    private val encryption = EncryptionServiceImpl()
    private val passcode = PasscodeServiceImpl(rig.preferences, encryption, rig.keys)
    /**
     * Takes the passcode service as a dependency, which is what allows the PIN-versus-passcode
     * refusal tested below.
     */
    private val panicPin = PanicPinServiceImpl(rig.preferences, encryption, rig.keys, passcode)

    @After
    fun tearDown() = rig.close()

    /** A registered identity with [code] as its passcode, as first run leaves it. */
    private fun registerWithPasscode(code: String) = runBlocking {
        rig.users.createUser("User")
        passcode.setPasscode(code.toCharArray())
    }

    @Test
    fun relayOnlyPanicPinAndPasscodeReset() {
        registerWithPasscode("ABC123")
        val viewModel = SecuritySettingsViewModel(passcode, panicPin, rig.preferences)
        // Collects route names in the order the screen invokes its callbacks.
        val routes = mutableListOf<String>()
        support.composeRule.setContent {
            PRVCTheme(darkTheme = true) {
                SecuritySettingsScreen(
                    onBackClick = { routes += "back" },
                    onPasscodeChangeClick = { routes += "passcode_change" },
                    onLogoutClick = { routes += "login" },
                    viewModel = viewModel
                )
            }
        }
        support.composeRule.onNodeWithTag("relayOnlySwitch").performClick()
        // Polls the stored flag until the switch's save lands.
        support.until { runBlocking { rig.preferences.forceRelayOnly.first() } }
        support.composeRule.onNodeWithText("Change Passcode").performClick()
        // Only the change-passcode route was recorded, so toggling relay-only did not navigate.
        assertEquals(listOf("passcode_change"), routes)

        // A panic PIN equal to the passcode is refused; another one is set after confirming it.
        support.composeRule.onNodeWithText("Set Up Panic PIN").performClick()
        // Lower-case "abc123" against the passcode "ABC123" is still refused, so the comparison
        // ignores case.
        support.composeRule.onNode(hasSetTextAction()).performTextReplacement("abc123")
        support.until { support.textShown("PIN cannot be the same as your passcode") }
        support.screenshot("panic_pin_refused")
        // The same text field is reused. A different PIN moves the screen to the confirmation
        // step.
        support.composeRule.onNode(hasSetTextAction()).performTextReplacement("PANIC1")
        support.until { support.textShown("Confirm Panic PIN") }
        support.composeRule.onNode(hasSetTextAction()).performTextReplacement("PANIC1")
        // The Remove row only appears once the confirmed PIN is stored.
        support.until { support.textShown("Remove Panic PIN") }
        assertTrue(runBlocking { panicPin.isPanicPin("PANIC1".toCharArray()) })
        support.screenshot("security_settings")

        support.composeRule.onNodeWithText("Remove Panic PIN").performClick()
        // The first click opens a dialog, and its Remove button performs the removal.
        support.composeRule.onNodeWithText("Remove").performClick()
        support.until { support.textShown("Set Up Panic PIN") }
        assertFalse(runBlocking { panicPin.hasPanicPin() })

        // Reset passcode: the dialog's button clears it and the screen goes to login.
        support.composeRule.onNodeWithText("Reset Passcode").performClick()
        // The row and the dialog button share this text. onLast picks the later node in the tree,
        // which is the one the test expects to be the dialog button.
        support.composeRule.onAllNodesWithText("Reset Passcode").onLast().performClick()
        support.until { "login" in routes }
        // After the reset, no passcode remains stored.
        assertFalse(runBlocking { passcode.hasPasscode() })
    }

    @Test
    fun changePasscodeRefusesAWrongOldOne() {
        registerWithPasscode("123456")
        var done = false
        val viewModel = PasscodeChangeViewModel(passcode)
        support.composeRule.setContent {
            PRVCTheme(darkTheme = true) {
                PasscodeChangeScreen(onBackClick = {}, onDoneClick = { done = true }, viewModel = viewModel)
            }
        }
        // A keypad key, not the hidden text field, which holds what is typed so far.
        fun key(digit: Char) = support.composeRule.onNode(hasText(digit.toString()) and !hasSetTextAction())
        // Taps each character on the keypad, then waits until the next prompt text appears.
        fun type(code: String, then: String) {
            code.forEach { key(it).performClick() }
            support.until { support.textShown(then) }
        }
        // A wrong old passcode keeps the screen on the first step and shows an error.
        type("654321", then = "Incorrect passcode. Please try again.")
        support.screenshot("passcode_change_refused")
        type("123456", then = "Enter a new passcode")
        type("777888", then = "Confirm the new passcode")
        "777888".forEach { key(it).performClick() }
        // onDoneClick sets this flag only after the confirmation matches.
        support.until { done }
        runBlocking {
            // The new passcode verifies and the old one no longer does.
            assertTrue(passcode.verifyPasscode("777888".toCharArray()))
            assertFalse(passcode.verifyPasscode("123456".toCharArray()))
        }
    }
}
