/*
 * Each test seeds files with addFile, builds the repositories and view model by hand on the rig's
 * real database and context, puts one screen on the compose rule in dark theme, and then drives it
 * by clicking text nodes. Results are checked three ways: through the view model's uiState,
 * through text shown on screen, and through whether files still exist on disk. Because view-model
 * coroutines post to the main looper, every wait goes through until, which idles that looper
 * between polls. Each rig is closed by use when its test body returns.
 */
package com.cymevio.android.presentation.settings

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.SavedStateHandle
import com.cymevio.android.data.DataTestRig
import com.cymevio.android.di.DatabaseModule
import com.cymevio.android.data.repository.FileStorageRepositoryImpl
import com.cymevio.android.data.repository.FileTransferRepositoryImpl
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.files.FilesListScreen
import com.cymevio.android.presentation.screens.files.FilesListViewModel
import com.cymevio.android.presentation.screens.storage.PartnerFilesScreen
import com.cymevio.android.presentation.screens.storage.PartnerFilesViewModel
import com.cymevio.android.presentation.screens.storage.StorageSettingsScreen
import com.cymevio.android.presentation.screens.storage.StorageSettingsViewModel
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.service.unimplemented
import java.io.File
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
 * Storage management (sort, select, delete, clear the offline queue), a partner's files, the
 * files list: all on the real message table and the transfers folder.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class StorageSettingsTest {

    /**
     * Holds the compose rule and the screenshot helper that the tests share; its rule chain is
     * exposed below.
     */
    private val support = ComposeUiTestSupport()

    /**
     * JUnit reads rules through a public getter, so the property is annotated at the getter site.
     */
    @get:Rule
    val rules: TestRule = support.rules

    /** Waits for [condition], running the main looper's posted work (view-model coroutines) meanwhile. */
    private fun until(timeoutMs: Long, condition: () -> Boolean) {
        // Each poll first idles the main looper for 20 ms and then checks the condition. Without
        // that idling, posted work would not run during the wait and the condition could stay
        // false until the timeout fails.
        support.composeRule.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            condition()
        }
    }

    /**
     * Uses fetchSemanticsNodes rather than an assertion, so it returns false instead of throwing
     * while the text is absent, which is what the until conditions need.
     */
    private fun textShown(text: String) =
        support.composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Writes a transfer file and its file message; returns the file. */
    private fun DataTestRig.addFile(contactId: String, name: String, size: Int, mime: String, at: Long): File {
        // Creates filesDir/transfers if it is missing; a repeated name overwrites the earlier
        // file.
        val file = File(File(context.filesDir, "transfers").also { it.mkdirs() }, name)
        // The file holds size zero bytes, so its length on disk matches the size saved in its
        // message.
        file.writeBytes(ByteArray(size))
        // saveFileMessage suspends and this helper runs outside any coroutine, so it blocks until
        // the row is stored.
        runBlocking {
            messages.saveFileMessage(
                contactId, name, size.toLong(), mime, file.absolutePath,
                MessageDirection.INCOMING, MessageStatus.DELIVERED, timestamp = at
            )
        }
        // Returned so tests can later check whether deletion removed the file itself.
        return file
    }

    /**
     * getContact answers alias "Alice" for any id, which is the heading asserted on the partner
     * screen; any other member throws.
     */
    private val contacts = object : ContactRepository by unimplemented() {
        override suspend fun getContact(id: String) = Contact(id = id, alias = "Alice")
    }

    @Test
    fun storageSortsSelectsDeletesAndClearsTheQueue() {
        // The three files have sizes 3000, 1000 and 2000 and timestamps 1,000, 3,000 and 2,000
        // respectively.
        DataTestRig().use { rig ->
            val photo = rig.addFile("alice", "photo.jpg", 3000, "image/jpeg", 1_000)
            val notes = rig.addFile("alice", "notes.pdf", 1000, "application/pdf", 3_000)
            val voice = rig.addFile("bob", "voice.m4a", 2000, "audio/mp4", 2_000)
            // A 500-byte segment in a store-forward staging folder; clearing the offline queue is
            // expected to delete this whole folder.
            val staging = File(rig.context.noBackupFilesDir, "prvc-store-forward/f1").also { it.mkdirs() }
            File(staging, "seg0").writeBytes(ByteArray(500))
            val fileStorage = FileStorageRepositoryImpl(rig.context)
            val transfers = FileTransferRepositoryImpl(DatabaseModule.provideQueuedFileDao(rig.database), fileStorage)
            // The same FileStorageRepositoryImpl instance fills two of the constructor's
            // parameters.
            val viewModel = StorageSettingsViewModel(rig.messages, fileStorage, transfers, fileStorage)
            // Collects the contact ids the screen hands to onNavigateToPartnerFiles, so the
            // navigation can be asserted without a nav host.
            val partners = mutableListOf<String>()
            support.composeRule.setContent {
                PRVCTheme(darkTheme = true) {
                    StorageSettingsScreen(onBackClick = {}, onNavigateToPartnerFiles = { partners += it }, viewModel = viewModel)
                }
            }
            // Waits for all three rows to load before the order is checked.
            until(5_000) { viewModel.uiState.value.allFiles.size == 3 }
            // The default order is largest first: photo 3000, voice 2000, notes 1000.
            assertEquals(listOf("photo.jpg", "voice.m4a", "notes.pdf"), viewModel.uiState.value.allFiles.map { it.name })
            // After sorting by Date the order is newest first: notes 3,000, voice 2,000, photo
            // 1,000. It is asserted without until, so the sort must already be in uiState when the
            // click returns.
            support.composeRule.onNodeWithText("Date").performClick()
            assertEquals(listOf("notes.pdf", "voice.m4a", "photo.jpg"), viewModel.uiState.value.allFiles.map { it.name })
            support.screenshot("storage_settings")

            // In selection mode, tapping a row toggles it, and the delete button's label carries
            // the count.
            support.composeRule.onNodeWithText("Select").performClick()
            support.composeRule.onNodeWithText("notes.pdf").performClick()
            support.composeRule.onNodeWithText("voice.m4a").performClick()
            support.composeRule.onNodeWithText("Delete (2)").performClick()
            // After the deletion, the files of both selected rows are gone from disk and the
            // unselected photo remains.
            until(5_000) { viewModel.uiState.value.allFiles.size == 1 }
            assertFalse(notes.exists())
            assertFalse(voice.exists())
            assertTrue(photo.exists())

            // Scrolling is needed before clicking a node that lies below the viewport. The next
            // lookup matches the whole text by default, so "Clear" does not hit "Clear Offline
            // Queue".
            support.composeRule.onNodeWithText("Clear Offline Queue").performScrollTo().performClick()
            support.composeRule.onNodeWithText("Clear").performClick()
            until(5_000) { !staging.exists() }

            // Only alice is clicked, so the list holds her id once.
            support.composeRule.onNodeWithText("alice").performScrollTo().performClick()
            assertEquals(listOf("alice"), partners)
        }
    }

    @Test
    fun partnerFilesDeleteOneAndSelected() {
        DataTestRig().use { rig ->
            val a = rig.addFile("alice", "a.txt", 10, "text/plain", 1_000)
            val b = rig.addFile("alice", "b.txt", 20, "text/plain", 2_000)
            val c = rig.addFile("alice", "c.txt", 30, "text/plain", 3_000)
            rig.addFile("bob", "other.txt", 40, "text/plain", 4_000)
            val fileStorage = FileStorageRepositoryImpl(rig.context)
            val transfers = FileTransferRepositoryImpl(DatabaseModule.provideQueuedFileDao(rig.database), fileStorage)
            val viewModel = PartnerFilesViewModel(
                SavedStateHandle(mapOf("contactId" to "alice")), rig.messages, contacts, fileStorage, transfers
            )
            support.composeRule.setContent {
                PRVCTheme(darkTheme = true) { PartnerFilesScreen(onBackClick = {}, viewModel = viewModel) }
            }
            // Waits until c.txt is on screen, which means the partner's list has loaded.
            until(5_000) { textShown("c.txt") }
            support.composeRule.onNodeWithText("Alice").assertExists()
            support.screenshot("partner_files")
            // Deletes the first row's file. Which of the three that is is not pinned down; only
            // the count of two left is checked.
            support.composeRule.onAllNodesWithText("Delete").onFirst().performClick()
            until(5_000) { viewModel.uiState.value.files.size == 2 }
            support.composeRule.onNodeWithText("Select").performClick()
            // Selects every remaining row by name, whichever two they are.
            viewModel.uiState.value.files.forEach { support.composeRule.onNodeWithText(it.name).performClick() }
            support.composeRule.onNodeWithText("Delete (2)").performClick()
            until(5_000) { viewModel.uiState.value.files.isEmpty() }
            assertFalse(a.exists() || b.exists() || c.exists())
            // Only bob's other.txt remains as a shared file, so the partner deletions touched
            // alice's messages alone.
            assertEquals(1, runBlocking { rig.messages.getAllSharedFiles() }.size)
        }
    }

    @Test
    fun filesListShowsAndDeletesTransferFiles() {
        DataTestRig().use { rig ->
            val first = rig.addFile("alice", "first.bin", 2048, "application/octet-stream", 1_000)
            rig.addFile("alice", "second.bin", 10, "application/octet-stream", 2_000)
            val viewModel = FilesListViewModel(FileStorageRepositoryImpl(rig.context))
            support.composeRule.setContent {
                PRVCTheme(darkTheme = true) { FilesListScreen(onBackClick = {}, viewModel = viewModel) }
            }
            until(5_000) { textShown("2 files") }
            support.screenshot("files_list")
            support.composeRule.onAllNodesWithText("Delete").onFirst().performClick()
            until(5_000) { textShown("1 files") }
            // Checks the folder directly, so the deletion removed the file and not just the row.
            assertEquals(1, File(rig.context.filesDir, "transfers").listFiles()!!.size)
            // After Refresh reloads from disk, the count must stay at one.
            support.composeRule.onNodeWithText("Refresh").performClick()
            until(5_000) { textShown("1 files") }
            // The comparison holds only if exactly one of the two files still exists, without
            // fixing which one the first Delete removed.
            assertTrue(first.exists() != File(rig.context.filesDir, "transfers/second.bin").exists())
        }
    }
}
