package com.cymevio.android.presentation.chat

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.SavedStateHandle
import com.cymevio.android.AppGraph
import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.data.repository.FileStorageRepositoryImpl
import com.cymevio.android.data.repository.FileTransferRepositoryImpl
import com.cymevio.android.data.repository.MessageRepositoryImpl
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
import com.cymevio.android.util.forgetFileProviderRoots
import com.cymevio.android.util.log.AndroidLogger
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * J13 with J11: Chat info's shared media through the real ChatInfoViewModel and the app's
 * repositories.
 * Tapping a shared file hands it to the system viewer (the recorded ACTION_VIEW intent); clearing
 * the history removes the contact's messages and their files.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class SharedMediaHistoryTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    private val graph = AppGraph()
    private val contacts = graph.get<ContactRepositoryImpl>()
    private val messages = graph.get<MessageRepositoryImpl>()

    @Before
    fun setUp() = forgetFileProviderRoots()

    @After
    fun tearDown() {
        forgetFileProviderRoots()
        graph.close()
    }

    @Test
    fun tapASharedFileToOpenItThenClearTheHistory() {
        val photo = File(graph.context.filesDir, "transfers/photo.jpg").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(2048) { it.toByte() })
        }
        runBlocking {
            contacts.addContact(Contact(id = "dana", alias = "Dana"))
            messages.saveFileMessage(
                contactId = "dana", fileName = "photo.jpg", fileSize = photo.length(), fileMimeType = "image/jpeg",
                fileLocalPath = photo.absolutePath, direction = MessageDirection.INCOMING, status = MessageStatus.READ,
            )
        }
        val viewModel = ChatInfoViewModel(
            SavedStateHandle(mapOf("contactId" to "dana")), contacts, messages,
            graph.get<FileStorageRepositoryImpl>(), graph.get<FileTransferRepositoryImpl>(),
            ToggleContactTrustUseCase(contacts, unimplemented<InstanceVerifiedEmitter>(), AndroidLogger()),
        )
        support.composeRule.setContent {
            PRVCTheme { ChatInfoScreen(onBack = {}, onContactDeleted = {}, viewModel = viewModel) }
        }
        support.until { viewModel.uiState.value.sharedFiles.isNotEmpty() }

        support.composeRule.onNodeWithText("Images (1)").performScrollTo().performClick()
        support.composeRule.onNodeWithText("photo.jpg").performScrollTo().performClick()
        val opened = shadowOf(graph.context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("image/jpeg", opened.type)
        support.screenshot("J13-chat-info-shared-media")

        support.composeRule.onNodeWithText("Clear messages").performScrollTo().performClick()
        support.composeRule.onNodeWithText("Clear history").performClick()
        support.until { !photo.exists() }
        assertTrue(runBlocking { messages.observeMessagesForContact("dana").first() }.isEmpty())
        assertFalse(viewModel.uiState.value.confirmDialog.showClearHistoryConfirm)
        assertTrue(viewModel.uiState.value.sharedFiles.isEmpty())
    }
}
