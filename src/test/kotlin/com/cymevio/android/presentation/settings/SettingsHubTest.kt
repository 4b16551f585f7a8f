/*
 * Seeds a registered user in a DataTestRig and renders the settings hub with a view model built on
 * the rig's wipe service. Each navigation callback appends a route name, so one list records which
 * sections were opened and in what order. The test clicks each section, opens and closes About,
 * then confirms Reset Identity. After the login route is recorded, it checks the preferences and
 * keystore the wipe acted on. The rig is closed by use when the test ends.
 */
package com.cymevio.android.presentation.settings

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cymevio.android.data.DataTestRig
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.settings.SettingsRootViewModel
import com.cymevio.android.presentation.screens.settings.SettingsScreen
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.service.auditor.AuditorReporting
import com.cymevio.android.service.unimplemented
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The settings hub opens each section; Reset Identity, once confirmed, wipes the data
 * and signs out to the login route, where first run starts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class SettingsHubTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    /** Waits for [condition], running the main looper's posted work (view-model coroutines) meanwhile. */
    private fun until(timeoutMs: Long, condition: () -> Boolean) {
        // Polls the condition while idling the main looper 20 ms each pass, so the view model's
        // posted coroutine work runs.
        support.composeRule.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            condition()
        }
    }

    @Test
    fun hubOpensSectionsAndResetIdentityWipesAndSignsOut() {
        // use closes the rig even if an assertion fails.
        DataTestRig().use { rig ->
            runBlocking {
                rig.users.createUser("User")
                rig.preferences.setLoginCodeHash("hash")
            }
            // Built from the same rig, so the wipe acts on the preferences and keystore checked at
            // the end.
            val wipe = rig.wipeService()
            // The reporter is unimplemented() because this test never touches diagnostics.
            val viewModel = SettingsRootViewModel(wipe, unimplemented<AuditorReporting>())
            val opened = mutableListOf<String>()
            support.composeRule.setContent {
                PRVCTheme(darkTheme = true) {
                    SettingsScreen(
                        onBackClick = { opened += "back" },
                        onAccountClick = { opened += "account" },
                        onSecurityClick = { opened += "security" },
                        onMessageClick = { opened += "messages" },
                        onDataStorageClick = { opened += "data" },
                        onStorageClick = { opened += "storage" },
                        onLogoutClick = { opened += "login" },
                        viewModel = viewModel
                    )
                }
            }
            // Each click runs one callback, giving the five names in the assertion below.
            listOf("Account", "Security", "Messages", "Data and Storage", "Manage Storage").forEach {
                support.composeRule.onNodeWithText(it).performClick()
            }
            // About opens a dialog and records no route, so it is left out of the expected list.
            support.composeRule.onNodeWithText("About").performClick()
            support.screenshot("settings_hub")
            // Closes the About dialog. Back and logout have not been triggered, so the list holds
            // only the five sections.
            support.composeRule.onNodeWithText("OK").performClick()
            assertEquals(listOf("account", "security", "messages", "data", "storage"), opened)

            // Reset Identity: the row only asks; the dialog's button resets.
            support.composeRule.onNodeWithText("Reset Identity").performClick()
            support.screenshot("settings_reset_identity")
            // The row and the dialog button share this text, and onLast picks the later node,
            // expected to be the dialog button.
            support.composeRule.onAllNodesWithText("Reset Identity").onLast().performClick()
            // The wipe runs before the login callback, so a longer timeout is allowed.
            until(10_000) { "login" in opened }
            runBlocking {
                // The wipe leaves the identity unregistered and clears the instance ID.
                assertFalse(rig.preferences.isRegistered.first())
                assertEquals("", rig.preferences.instanceId.first())
            }
            // The wipe also deletes every key held in the rig's keystore.
            assertTrue(rig.keystore.listAllKeys().isEmpty())
            // After the login callback has run, the view model's signed-out flag reads false.
            assertFalse(viewModel.uiState.value.isSignedOut)
        }
    }
}
