package com.cymevio.android.presentation.chat

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.SavedStateHandle
import com.cymevio.android.data.DataTestRig
import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.data.repository.FileStorageRepositoryImpl
import com.cymevio.android.data.repository.FileTransferRepositoryImpl
import com.cymevio.android.data.repository.QueuedMessageRepositoryImpl
import com.cymevio.android.di.DatabaseModule
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter
import com.cymevio.android.domain.usecase.ToggleContactTrustUseCase
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoScreen
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoViewModel
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.service.unimplemented
import com.cymevio.android.util.log.AndroidLogger
import java.io.File
import kotlinx.coroutines.flow.first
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
 * J13 with J11: Chat info's shared media through the real ChatInfoViewModel and repositories.
 * Tapping a shared file hands it to the system viewer (the recorded ACTION_VIEW intent); clearing
 * the history removes the contact's messages and leaves its file on disk.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class SharedMediaHistoryTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    private val rig = DataTestRig()
    private val files = FileStorageRepositoryImpl(rig.context)
    private val transfers = FileTransferRepositoryImpl(DatabaseModule.provideQueuedFileDao(rig.database), files)
    private val contacts = ContactRepositoryImpl(
        DatabaseModule.provideContactDao(rig.database),
        DatabaseModule.provideMessageDao(rig.database),
        transfers,
        files,
        QueuedMessageRepositoryImpl(DatabaseModule.provideQueuedMessageDao(rig.database)),
        files,
        rig.database,
        { error("not part of this job") },
        { error("not part of this job") },
        { error("not part of this job") },
        { error("not part of this job") },
    )

    @After
    fun tearDown() = rig.close()

    @Test
    fun tapASharedFileToOpenItThenClearTheHistory() {
        val photo = File(rig.context.filesDir, "transfers/photo.jpg").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(2048) { it.toByte() })
        }
        runBlocking {
            contacts.addContact(Contact(id = "dana", alias = "Dana"))
            rig.messages.saveFileMessage(
                contactId = "dana", fileName = "photo.jpg", fileSize = photo.length(), fileMimeType = "image/jpeg",
                fileLocalPath = photo.absolutePath, direction = MessageDirection.INCOMING, status = MessageStatus.READ,
            )
        }
        val viewModel = ChatInfoViewModel(
            SavedStateHandle(mapOf("contactId" to "dana")), contacts, rig.messages, files, transfers,
            ToggleContactTrustUseCase(contacts, unimplemented<InstanceVerifiedEmitter>(), AndroidLogger()),
        )
        support.composeRule.setContent {
            PRVCTheme { ChatInfoScreen(onBack = {}, onContactDeleted = {}, viewModel = viewModel) }
        }
        support.composeRule.waitUntil(5_000) { viewModel.uiState.value.sharedFiles.isNotEmpty() }

        support.composeRule.onNodeWithText("Images (1)").performScrollTo().performClick()
        support.composeRule.onNodeWithText("photo.jpg").performScrollTo().performClick()
        val opened = shadowOf(rig.context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("image/jpeg", opened.type)
        support.screenshot("J13-chat-info-shared-media")

        support.composeRule.onNodeWithText("Clear messages").performScrollTo().performClick()
        support.composeRule.onNodeWithText("Clear history").performClick()
        support.composeRule.waitUntil(5_000) {
            runBlocking { rig.messages.observeMessagesForContact("dana").first().isEmpty() }
        }
        assertFalse(viewModel.uiState.value.confirmDialog.showClearHistoryConfirm)
        assertEquals(true, photo.exists())
    }
}
