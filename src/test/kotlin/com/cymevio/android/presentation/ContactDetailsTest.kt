/*
 * Seeds a contact with one sent and one received message through the app graph's repositories,
 * builds ContactDetailsViewModel by hand, and walks the screen through rename, trust and delete.
 * Each step waits with support.until for the repository and then for the view-model state before
 * checking the screen, because the writes run in view-model coroutines on the main looper. A fresh
 * AppGraph is made for the test and closed after it.
 */
package com.cymevio.android.presentation

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import com.cymevio.android.AppGraph
import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.data.repository.MessageRepositoryImpl
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.InstanceVerifiedEvent
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageType
import com.cymevio.android.domain.usecase.ToggleContactTrustUseCase
import com.cymevio.android.presentation.screens.contacts.ContactDetailsScreen
import com.cymevio.android.presentation.screens.contacts.ContactDetailsViewModel
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.service.identity.ContactCodeResetCoordinator
import com.cymevio.android.service.identity.InstanceVerificationService
import com.cymevio.android.util.log.AndroidLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Contact details: the screen on ContactDetailsViewModel as the app's view-model component
 * builds it (the `contactId` route argument in its SavedStateHandle, the repositories, the trust
 * use case over the verification service, the code-reset coordinator). Nothing navigates to the
 * route yet, so the screen is shown directly. The window is 320dp wide: on a wider one Robolectric
 * never lets a dialog holding a text field (the name editor) go idle (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h740dp-xhdpi")
class ContactDetailsTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own graph and
     * repositories.
     */
    private val graph = AppGraph()
    private val contacts = graph.get<ContactRepositoryImpl>()
    private val messages = graph.get<MessageRepositoryImpl>()

    /**
     * Closes the graph after each test, so no state carries into the next one.
     */
    @After
    fun tearDown() = graph.close()

    @Test
    fun renameTrustAndDeleteAContact() {
        // Sixty-four characters; the verified event asserted later must carry exactly this value.
        val instanceName = "a".repeat(64)
        runBlocking {
            // The two seeded messages make the screen show "2 messages", which is the first thing
            // waited for.
            contacts.addContact(Contact(id = "dana", alias = "Dana", instanceName = instanceName))
            messages.sendMessage("dana", "See you at nine")
            messages.receiveMessage(
                ChatMessage(
                    "in1", "dana", "Fine", MessageDirection.INCOMING, MessageStatus.DELIVERED,
                    MessageType.TEXT, System.currentTimeMillis()
                )
            )
        }
        val verification = graph.get<InstanceVerificationService>()
        // The route argument contactId is read from the SavedStateHandle. The trust use case
        // shares the graph's verification service, whose events are collected below.
        val viewModel = ContactDetailsViewModel(
            SavedStateHandle(mapOf("contactId" to "dana")), contacts, messages,
            ToggleContactTrustUseCase(contacts, verification, graph.get<AndroidLogger>()),
            graph.get<ContactCodeResetCoordinator>(),
        )
        // Counts navigation back, so the test can check that the delete leads back exactly once.
        var wentBack = 0
        support.composeRule.setContent {
            PRVCTheme(darkTheme = true) {
                ContactDetailsScreen(
                    onNavigateBack = { wentBack++ }, onNavigateToChat = {}, onStartCall = { _, _ -> },
                    viewModel = viewModel
                )
            }
        }
        // The message count appears only after the view model has loaded, so this is the first
        // wait.
        support.until { support.textShown("2 messages") }
        support.composeRule.onNodeWithTag("contact_details_name").assertTextEquals("Dana")

        support.composeRule.onNodeWithText("Edit name").performClick()
        // The alias is entered with spaces around it, and the repository wait below expects it
        // stored trimmed.
        support.composeRule.onNodeWithTag("contact_details_alias_field").performTextReplacement("  Dana Scully ")
        support.composeRule.onNodeWithText("Save").performClick()
        // The repository must hold the new alias, and then the editor must close, before the
        // header is checked.
        support.until { runBlocking { contacts.getContact("dana") }?.alias == "Dana Scully" }
        support.until { !viewModel.uiState.value.isEditingAlias }
        support.composeRule.onNodeWithTag("contact_details_name").assertTextEquals("Dana Scully")

        // Trusting emits the verified event under the new name.
        val verified = CoroutineScope(Dispatchers.Unconfined).async { verification.instanceVerifiedEvents.first() }
        // The switch is scrolled into view and must start off. The collector started on
        // Dispatchers.Unconfined runs up to its first suspension at once, so it is already waiting
        // when this click emits the event.
        support.composeRule.onNodeWithTag("contact_details_trust").performScrollTo().assertIsOff().performClick()
        support.until { verified.isCompleted }
        // The event carries the new alias, not the old one, together with the seeded instance
        // name.
        assertEquals(InstanceVerifiedEvent("Dana Scully", instanceName), runBlocking { verified.await() })
        assertTrue(runBlocking { contacts.getContact("dana") }!!.trusted)
        // The stored flag is checked first, then the view-model state, and only then is the switch
        // expected on.
        support.until { viewModel.uiState.value.contact?.trusted == true }
        support.composeRule.onNodeWithTag("contact_details_trust").assertIsOn()
        // The screenshot relies on the NATIVE graphics mode set on the class.
        support.screenshot("contact_details")

        // Delete asks for confirmation, and only the dialog's Delete removes the contact.
        support.composeRule.onNodeWithText("Delete contact").performScrollTo().performClick()
        support.composeRule.onNodeWithText("Delete").performClick()
        support.until { wentBack > 0 }
        assertEquals(1, wentBack)
        assertNull(runBlocking { contacts.getContact("dana") })
        // Deleting the contact also leaves no messages for it.
        assertTrue(runBlocking { messages.observeMessagesForContact("dana").first() }.isEmpty())
    }
}
