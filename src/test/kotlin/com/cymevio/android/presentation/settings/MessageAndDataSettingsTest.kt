/*
 * Tests two settings screens against real persistence. The first test uses an AppGraph with the
 * real message repository and cleanup service. It seeds files and texts that are two hours old and
 * under a minute old, then flips the return-key switch and picks a one-hour lifetime. The second
 * test uses the DataTestRig preferences and a file repository over the rig's context. It removes
 * and re-adds the page through a Compose state flag, so the view model is rebuilt. Saves land
 * asynchronously, so every preference check polls the stored snapshot until it matches or the
 * timeout passes.
 */
package com.cymevio.android.presentation.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.cymevio.android.AppGraph
import com.cymevio.android.data.DataTestRig
import com.cymevio.android.data.local.datastore.UserPreferencesRepositoryImpl
import com.cymevio.android.data.repository.MessageRepositoryImpl
import com.cymevio.android.data.repository.FileStorageRepositoryImpl
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageType
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.UserPreferences
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.settings.DataStorageSettingsScreen
import com.cymevio.android.presentation.screens.settings.DataStorageSettingsViewModel
import com.cymevio.android.presentation.screens.settings.MessageSettingsScreen
import com.cymevio.android.presentation.screens.settings.MessageSettingsViewModel
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.service.messaging.MessageCleanupService
import java.io.File
import kotlinx.coroutines.flow.first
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
 * Message settings and data and storage preferences, each through its screen and real view model on
 * the test DataStore: what the user picks is what the preferences hold. Picking a connection
 * lifetime runs the old-message cleanup: texts and files older than it go, with their files.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class MessageAndDataSettingsTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    private val rig = DataTestRig()
    /**
     * Built over the rig's context, so the photo written under that context's filesDir transfers
     * folder is what the data screen counts.
     */
    private val files = FileStorageRepositoryImpl(rig.context)

    @After
    fun tearDown() = rig.close()

    /** The radio button beside an option's label (the row merges its text, the button its own state). */
    private fun radioOf(label: String) =
        support.composeRule.onNode(isSelectable() and hasAnySibling(hasText(label)), useUnmergedTree = true)

    /**
     * Blocks for the first emission of the preferences flow, which is the currently stored
     * snapshot.
     */
    private fun stored(): UserPreferences = runBlocking { rig.preferences.userPreferences.first() }

    /** The preferences read as defaults until an identity is registered, as it is before settings open. */
    private fun UserPreferencesRepository.register() = runBlocking {
        // Written as an extension on the interface, so both the rig's repository and the graph's
        // UserPreferencesRepositoryImpl are registered the same way.
        setRegistrationData("inst", "User", "hash", "pub", "prvc_user_inst", "login")
        setUserCode("ABCDEFGH2")
    }

    /**
     * use closes the graph when the test ends, even if an assertion throws.
     */
    @Test
    fun returnKeySendsAndConnectionLifetimeAreSavedAndOlderMessagesAndFilesCleanedUp() = AppGraph().use { graph ->
        val preferences = graph.get<UserPreferencesRepositoryImpl>()
        val messages = graph.get<MessageRepositoryImpl>()
        preferences.register()
        // Ages are computed from one captured time. 2 * 3_600_000 ms is 2 hours, older than the
        // 1-hour lifetime. 60_000 ms is 1 minute, newer than it.
        val now = System.currentTimeMillis()
        val transfers = File(graph.context.filesDir, "transfers").apply { mkdirs() }
        // Destructuring keeps the two File objects, so later lines can check which one the cleanup
        // deleted.
        val (old, recent) = listOf("old.pdf" to now - 2 * 3_600_000L, "recent.pdf" to now - 60_000L).map { (name, at) ->
            val file = File(transfers, name).apply { writeBytes(ByteArray(100)) }
            // Each file message stores the file's absolute path, and that path is what links the
            // row to the file on disk.
            runBlocking {
                messages.saveFileMessage(
                    "c1", name, 100, "application/pdf", file.absolutePath,
                    MessageDirection.INCOMING, MessageStatus.READ, timestamp = at
                )
            }
            file
        }
        // The texts use the same cut-off: 2 hours old, which is past 1 hour, and 30 seconds old,
        // which is kept.
        listOf("old text" to now - 2 * 3_600_000L, "recent text" to now - 30_000L).forEach { (text, at) ->
            runBlocking { messages.receiveMessage(ChatMessage(text, "c1", text, MessageDirection.INCOMING, MessageStatus.READ, MessageType.TEXT, at)) }
        }
        // The cleanup service comes from the same graph as the repository, so choosing a lifetime
        // deletes from the data seeded above.
        val viewModel = MessageSettingsViewModel(preferences, graph.get<MessageCleanupService>())
        support.composeRule.setContent {
            PRVCTheme(darkTheme = true) { MessageSettingsScreen(onBackClick = {}, viewModel = viewModel) }
        }
        // assertIsOff first checks that the default is off, so the later assertIsOn proves the
        // click changed it.
        support.composeRule.onNodeWithTag("returnKeySendsSwitch").assertIsOff().performClick()
        support.until(5_000) { runBlocking { preferences.userPreferences.first() }.returnKeySends }
        support.composeRule.onNodeWithTag("returnKeySendsSwitch").assertIsOn()

        // Scrolls first, because the lifetime options may lie below the visible area.
        support.composeRule.onNodeWithText("1 hour").performScrollTo().performClick()
        // Waits on deletion of the old file, the observable end of the cleanup, before asserting
        // on the preference and the rows.
        support.until(5_000) { !old.exists() }
        radioOf("1 hour").assertIsSelected()
        support.screenshot("message_settings")
        assertEquals("1 hour", runBlocking { preferences.userPreferences.first() }.connectionLifetime)
        // Only the one-minute-old file message survives among the shared files.
        assertEquals(listOf("recent.pdf"), runBlocking { messages.getAllSharedFiles() }.map { it.name })
        assertTrue(recent.exists())
        // File rows are identified by fileName and text rows by content. The expected order puts
        // the one-minute-old file before the 30-second-old text.
        assertEquals(listOf("recent.pdf", "recent text"), runBlocking { messages.observeMessagesForContact("c1").first() }.map { it.fileName ?: it.content })
    }

    @Test
    fun compressionQualityChunkSizeAndSearchProviderAreSaved() {
        // Writes 2048 bytes, and 2048 / 1024 gives the "2.0 KB" asserted below.
        File(rig.context.filesDir, "transfers/photo.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        rig.preferences.register()
        // Each visit builds its view model as the page first shows, as hiltViewModel does.
        var shown by mutableStateOf(true)
        // Set inside remember, so the test can poll whichever instance the current visit created.
        var viewModel: DataStorageSettingsViewModel? = null
        support.composeRule.setContent {
            PRVCTheme(darkTheme = true) {
                // When shown is false, the remembered view model leaves the composition. Showing
                // the page again builds a new one that reloads from the DataStore.
                if (shown) DataStorageSettingsScreen(
                    onNavigateBack = {},
                    viewModel = remember { DataStorageSettingsViewModel(rig.preferences, files).also { viewModel = it } }
                )
            }
        }
        // fileCount of 1 is the single photo written above, and it shows the view model has
        // scanned storage.
        support.until(5_000) { viewModel!!.uiState.value.fileCount == 1 }
        support.composeRule.onNodeWithText("Storage used: 2.0 KB").assertExists()

        support.composeRule.onNodeWithText("Quality 75%").performClick()
        // Polls the DataStore until the picked quality is stored.
        support.until(5_000) { stored().imageQuality == "75%" }
        radioOf("Quality 75%").assertIsSelected()

        // Out of range: 100 KB is clamped to 64 on Done.
        support.composeRule.onNodeWithTag("chunkSizeField").performTextReplacement("100")
        // The IME action plays the role of Done, and Done is what clamps the typed 100 to 64 and
        // saves it.
        support.composeRule.onNodeWithTag("chunkSizeField").performImeAction()
        support.until(5_000) { stored().chunkSize == 64 }
        // The field now shows the clamped value and not the typed 100.
        support.composeRule.onNodeWithText("64").assertExists()

        // Leaving the page and opening it again keeps 64 (checked once a later save is through).
        shown = false
        // Lets the composition drop the screen before shown flips back. Without it, both changes
        // could land in one frame and the old view model would be kept.
        support.composeRule.waitForIdle()
        shown = true
        // A save on the reopened page proves the new view model has loaded. The chunk-size check
        // after it shows that reopening did not overwrite 64 with a default.
        support.composeRule.onNodeWithText("Bing").performScrollTo().performClick()
        support.until(5_000) { stored().searchProvider == "Bing" }
        radioOf("Bing").assertIsSelected()
        assertEquals(64, stored().chunkSize)
        support.composeRule.onNodeWithText("64").assertExists()
        support.screenshot("data_storage_settings")

        // Compression off hides the quality choices.
        support.composeRule.onNodeWithTag("compressImagesSwitch").performClick()
        // The switch was on until now, so one click turns compression off.
        support.until(5_000) { !stored().compressImages }
        support.composeRule.onNodeWithText("Quality 75%").assertDoesNotExist()
    }
}
