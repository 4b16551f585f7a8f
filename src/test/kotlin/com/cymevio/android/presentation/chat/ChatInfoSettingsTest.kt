/*
 * Stores a contact with id dana in DataTestRig's repositories and builds the real
 * ChatInfoViewModel over them. It shows ChatInfoScreen and edits the alias, mute and disappearing
 * timer through the UI. After each step the test polls the stored contact until the change is
 * persisted, so each edit is confirmed in the database and not just on screen. The content is set
 * first, then the test waits for the view model to load the contact, and only then clicks.
 */
package com.cymevio.android.presentation.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import com.cymevio.android.data.DataTestRig
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter
import com.cymevio.android.domain.usecase.ToggleContactTrustUseCase
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoScreen
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoViewModel
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.service.unimplemented
import com.cymevio.android.util.log.AndroidLogger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Per-contact settings in Chat info through ChatInfoScreen, the real ChatInfoViewModel and
 * the real contact repository on the test database: alias, mute and the disappearing timer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class ChatInfoSettingsTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    /**
     * The rig holds the test database and the repositories over it; tearDown closes it after every
     * test.
     */
    private val rig = DataTestRig()
    private val contacts = rig.contacts

    @After
    fun tearDown() = rig.close()

    /**
     * Reads the contact from the repository on every call, so each check sees what is stored and
     * not a cached copy. The double bang fails the test if dana is missing.
     */
    private fun stored(): Contact = runBlocking { contacts.getContact("dana")!! }

    /**
     * Saves are not assumed to be immediate. The condition is rechecked against the stored contact
     * until it holds, and waitUntil throws once 5000 ms pass without it holding.
     */
    private fun awaitStored(condition: (Contact) -> Boolean) {
        support.composeRule.waitUntil(5_000) { condition(stored()) }
    }

    @Test
    fun aliasMuteAndDisappearingTimerAreSavedOnTheContact() {
        // The contact is stored before the view model is built, so the view model has something to
        // load for the contactId in its SavedStateHandle.
        runBlocking { contacts.addContact(Contact(id = "dana", alias = "Dana", code = "ABCDEFGHJ")) }
        val viewModel = ChatInfoViewModel(
            SavedStateHandle(mapOf("contactId" to "dana")),
            contacts,
            rig.messages,
            rig.files,
            rig.fileTransfers,
            ToggleContactTrustUseCase(contacts, unimplemented<InstanceVerifiedEmitter>(), AndroidLogger()),
        )
        var deleted = false
        support.composeRule.setContent {
            PRVCTheme { ChatInfoScreen(onBack = {}, onContactDeleted = { deleted = true }, viewModel = viewModel) }
        }
        // Clicking before the contact has loaded could hit a screen that is not filled yet, so the
        // test waits for it here.
        support.composeRule.waitUntil(5_000) { viewModel.uiState.value.contact != null }

        // Alias: edit, type, save.
        support.composeRule.onNodeWithText("Edit alias").performClick()
        // onNode requires exactly one match, so the alias editor must be the only text field on
        // screen once Edit alias is open.
        support.composeRule.onNode(hasSetTextAction()).performTextReplacement("Dana K")
        support.composeRule.onNodeWithText("Save").performClick()
        awaitStored { it.alias == "Dana K" }

        // Mute alerts.
        support.composeRule.onNodeWithText("Mute alerts").performClick()
        awaitStored { it.isMuted }

        // Disappearing messages after one hour.
        support.composeRule.onNodeWithText("1 hour").performScrollTo().performClick()
        // The 1 hour choice must be stored as TIMED with the duration given in seconds as a
        // Double: 60 × 60 = 3600.0.
        awaitStored { it.expirationMode == ExpirationMode.TIMED && it.expirationDurationSeconds == 3600.0 }

        // After the save, the new alias must appear in two places on the screen.
        support.composeRule.onAllNodesWithText("Dana K").assertCountEquals(2)
        support.screenshot("chat_info_settings")
        assertEquals(ExpirationMode.TIMED, stored().expirationMode)
        assertTrue(stored().isMuted)
        // None of these settings may trigger the onContactDeleted callback.
        assertTrue(!deleted)
    }
}
