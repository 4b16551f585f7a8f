/*
 * Seeds a user and a login-code hash in a DataTestRig, then builds the account settings view model
 * over the rig's preferences and renders its screen. The test then walks the export flow: tap the
 * export row, see the confirmation dialog, tap Share. Robolectric's shadow of the compose activity
 * records the chooser that was started, and the send intent nested inside it carries the report
 * text. The rig is closed after each test, so its storage is not shared between runs.
 */
package com.cymevio.android.presentation.settings

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cymevio.android.data.DataTestRig
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.settings.AccountSettingsScreen
import com.cymevio.android.presentation.screens.settings.AccountSettingsViewModel
import com.cymevio.android.presentation.theme.PRVCTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Account settings show the registered identity (user ID and 64-hex user hash) from the
 * real preferences, and the security report goes, once confirmed, to the share chooser that
 * Robolectric records.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AccountSettingsTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    /**
     * Each test instance gets its own rig, and tearDown closes it after every test.
     */
    private val rig = DataTestRig()

    @After
    fun tearDown() = rig.close()

    @Test
    fun identityIsShownAndTheReportIsSharedAfterConfirming() {
        // runBlocking makes sure the user and the hash exist before the view model is constructed
        // and reads the preferences.
        val user = runBlocking {
            rig.users.createUser("User").also { rig.preferences.setLoginCodeHash("hash") }
        }
        val viewModel = AccountSettingsViewModel(rig.preferences)
        support.composeRule.setContent {
            PRVCTheme(darkTheme = true) { AccountSettingsScreen(onBackClick = {}, viewModel = viewModel) }
        }
        // The view model loads the identity asynchronously, so the test polls for the hash text
        // instead of asserting at once.
        support.until { support.textShown(user.userHash) }
        assertEquals(64, user.userHash.length)
        support.composeRule.onNodeWithText(user.instanceId).assertExists()

        support.composeRule.onNodeWithText("Export security report").performClick()
        support.composeRule.onNodeWithText("Share PRVC security report?").assertExists()
        support.screenshot("account_share_confirmation")
        support.composeRule.onNodeWithText("Share").performClick()

        // nextStartedActivity pops the first recorded start. If Share started nothing, it is null
        // and the next line's .action throws.
        val chooser = shadowOf(support.composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // Two lines joined by a newline, with the user ID first, taken from the user created
        // above.
        assertEquals("User ID: ${user.instanceId}\nUser hash: ${user.userHash}", send.getStringExtra(Intent.EXTRA_TEXT))
        support.composeRule.onNodeWithText("Share PRVC security report?").assertDoesNotExist()
        // The flag is checked on the state as well, so the dialog's disappearance comes from the
        // view model and not only from the UI.
        assertFalse(viewModel.uiState.value.showShareConfirmation)
    }
}
