/*
 * Creates a user named "Old name" in a DataTestRig that use closes at the end. It renders the
 * profile screen with a view model over the rig's users and preferences. It waits for the name to
 * load, replaces the field's text with a padded name and taps Save. After the confirmation text
 * appears, it reads the stored username back from the repository. The local until and textShown
 * helpers poll Compose while advancing the main looper, so the view model's coroutines make
 * progress between checks.
 */
package com.cymevio.android.presentation.settings

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.cymevio.android.data.DataTestRig
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.profile.ProfileScreen
import com.cymevio.android.presentation.screens.profile.ProfileViewModel
import com.cymevio.android.presentation.theme.PRVCTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The profile screen saves an edited (trimmed) username through the user repository. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
class ProfileScreenTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    /** Waits for [condition], running the main looper's posted work (view-model coroutines) meanwhile. */
    private fun until(timeoutMs: Long, condition: () -> Boolean) {
        // waitUntil re-runs this lambda until it returns true or the timeout passes. Idling the
        // main looper for 20 ms on each pass runs work posted to it in between.
        support.composeRule.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            condition()
        }
    }

    /**
     * onAllNodesWithText returns a possibly empty list instead of failing when zero or several
     * nodes match.
     */
    private fun textShown(text: String) =
        support.composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun profileEditsTheUsername() {
        DataTestRig().use { rig ->
            runBlocking { rig.users.createUser("Old name") }
            val viewModel = ProfileViewModel(rig.users, rig.preferences)
            support.composeRule.setContent {
                PRVCTheme(darkTheme = true) { ProfileScreen(onBackClick = {}, viewModel = viewModel) }
            }
            // Waiting for the loaded name first stops the asynchronous load from overwriting the
            // text typed next.
            until(5_000) { viewModel.uiState.value.username == "Old name" }
            support.composeRule.onNode(hasSetTextAction()).performTextClearance()
            // Two leading spaces and one trailing space, so the "New name" asserted below shows
            // the save trims both ends.
            support.composeRule.onNode(hasSetTextAction()).performTextInput("  New name ")
            support.composeRule.onNodeWithText("Save").performClick()
            until(5_000) { textShown("Username saved") }
            // The !! fails the test if no current user is stored.
            assertEquals("New name", runBlocking { rig.users.getCurrentUser()!!.username })
            support.screenshot("profile")
        }
    }
}
