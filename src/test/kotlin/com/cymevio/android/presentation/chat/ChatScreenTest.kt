/*
 * Drives ChatScreen and ChatInfoScreen over view models built from a fresh AppGraph, using the
 * graph's real repositories and messaging services rather than fakes. openChat stores the contact
 * and any earlier conversation, builds ChatViewModel and sets the content through a
 * StateRestorationTester. It also turns off the main clock's auto advance, so later steps that
 * need animation time must advance the clock themselves. Assertions read MessageRepositoryImpl and
 * the intents that Robolectric's shadows record, mostly through support.until polling, because
 * sends, reads and deletes finish asynchronously. The graph is closed after every test.
 */
package com.cymevio.android.presentation.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.SavedStateHandle
import com.cymevio.android.AppGraph
import com.cymevio.android.StartTestSupport
import com.cymevio.android.data.local.datastore.UserPreferencesRepositoryImpl
import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.data.repository.FileStorageRepositoryImpl
import com.cymevio.android.data.repository.FileTransferRepositoryImpl
import com.cymevio.android.data.repository.MessageRepositoryImpl
import com.cymevio.android.data.repository.UserRepositoryImpl
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageType
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter
import com.cymevio.android.domain.usecase.ToggleContactTrustUseCase
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.chat.ChatScreen
import com.cymevio.android.presentation.screens.chat.ChatViewModel
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoScreen
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoViewModel
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.service.messaging.ActiveTransferTracker
import com.cymevio.android.service.messaging.ChatSessionCoordinator
import com.cymevio.android.service.messaging.FileSendQueueManager
import com.cymevio.android.service.messaging.MessageExpirationService
import com.cymevio.android.service.messaging.MessagingConnectionManager
import com.cymevio.android.service.messaging.MessagingServiceImpl
import com.cymevio.android.service.unimplemented
import com.cymevio.android.util.ForgetFileProviderRoots
import com.cymevio.android.util.log.AndroidLogger
import java.io.File
import java.security.KeyPairGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/**
 * The chat screen on ChatViewModel as the app's object graph builds it (messaging service,
 * connection manager, chat session, transfers), with a mutually verified contact: text chat
 * (sending, an incoming message marked read, a failed one deleted), the attachment menu's pickers
 * (the intents Robolectric records), a photo sent once the camera app answers a recreated chat,
 * and opening a received file in a viewer through the app's FileProvider; and its info screen on
 * ChatInfoViewModel: shared media and clearing the history.
 * The chat's glass header and input bar blur through haze, which the screenshots draw as the
 * device's hardware renderer would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class ChatScreenTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    @get:Rule
    val fileProviderRoots = ForgetFileProviderRoots()

    /**
     * JUnit builds a new instance of this class for each test, so every test gets its own graph.
     * tearDown closes it.
     */
    private val graph = AppGraph()
    /**
     * The same repository instance is handed to the view models and read by the assertions.
     */
    private val messages = graph.get<MessageRepositoryImpl>()

    /** Sets the screen; it can also save and restore its state as a recreated activity does. */
    private val restoration = StateRestorationTester(support.composeRule)

    @After
    fun tearDown() = graph.close()

    /**
     * Opens the chat with Dana, a mutually verified contact (trusted, relay key exchanged), once
     * [conversation] has stored what the chat holds already.
     */
    private fun openChat(conversation: suspend () -> Unit = {}): ChatViewModel {
        // The contact and the earlier conversation are stored before the view model exists, so its
        // first load already sees them.
        runBlocking {
            graph.get<ContactRepositoryImpl>().addContact(
                Contact(id = "dana", alias = "Dana", trusted = true, relayKey = "relay-key")
            )
            conversation()
        }
        // Every collaborator is taken from the graph, so the screen runs on the app's own
        // messaging, session and transfer objects.
        val viewModel = ChatViewModel(
            SavedStateHandle(mapOf("contactId" to "dana")),
            graph.context as android.app.Application,
            graph.get<ContactRepositoryImpl>(),
            messages,
            graph.get<MessagingServiceImpl>(),
            graph.get<MessagingConnectionManager>(),
            graph.get<ChatSessionCoordinator>(),
            graph.get<UserPreferencesRepositoryImpl>(),
            graph.get<MessageExpirationService>(),
            graph.get<ActiveTransferTracker>(),
            graph.get<FileStorageRepositoryImpl>(),
            graph.get<FileSendQueueManager>(),
        )
        // The send spinner and the decryption effect animate for as long as they show: the
        // test clock moves only when told to, so waiting for idle does not wait for them.
        support.composeRule.mainClock.autoAdvance = false
        // The content goes through the restoration tester, not straight to the compose rule, so
        // that a test can later call emulateSavedInstanceStateRestore on it.
        restoration.setContent {
            PRVCTheme(darkTheme = true) {
                ChatScreen(onBackClick = {}, onStartCall = { _, _ -> }, onNavigateToContactInfo = {}, viewModel = viewModel)
            }
        }
        // Returns only once the contact has loaded into the UI state, so callers can interact
        // right away.
        support.until { viewModel.uiState.value.contact != null }
        return viewModel
    }

    /** Opens Dana's info screen on ChatInfoViewModel built over the app's stores. */
    private fun openChatInfo(): ChatInfoViewModel {
        val contacts = graph.get<ContactRepositoryImpl>()
        val viewModel = ChatInfoViewModel(
            SavedStateHandle(mapOf("contactId" to "dana")), contacts, messages,
            graph.get<FileStorageRepositoryImpl>(), graph.get<FileTransferRepositoryImpl>(),
            ToggleContactTrustUseCase(contacts, unimplemented<InstanceVerifiedEmitter>(), AndroidLogger()),
        )
        // Unlike openChat, this sets the content directly on the compose rule and leaves the
        // clock's auto advance unchanged.
        support.composeRule.setContent {
            PRVCTheme { ChatInfoScreen(onBack = {}, onContactDeleted = {}, viewModel = viewModel) }
        }
        return viewModel
    }

    @Test
    fun typedTextIsSentAndStoredAndABlankOneIsNot() {
        val viewModel = openChat()
        // The message input is expected to be the only node with a set-text action.
        val input = support.composeRule.onNode(hasSetTextAction())

        // Blank text offers no Send button, and sends nothing.
        input.performTextInput("   ")
        // Waiting until the view model holds the blank text means the missing Send button is
        // checked after the state has updated, not before.
        support.until { viewModel.uiState.value.messageText == "   " }
        support.composeRule.onNodeWithContentDescription("Send").assertDoesNotExist()

        input.performTextReplacement("See you at nine")
        support.until { support.textShown("See you at nine") && viewModel.uiState.value.messageText.isNotBlank() }
        support.composeRule.onNodeWithContentDescription("Send").performClick()
        // first() takes the list the flow currently emits, so each poll reads a fresh snapshot of
        // dana's messages.
        support.until { runBlocking { messages.observeMessagesForContact("dana").first() }.isNotEmpty() }

        // single() also checks that the blank input stored nothing: exactly one message may exist.
        val stored = runBlocking { messages.observeMessagesForContact("dana").first() }.single()
        assertEquals("See you at nine", stored.content)
        assertEquals(MessageDirection.OUTGOING, stored.direction)
        // The input is checked only after the stored message shows up in the UI state, and by then
        // it must be cleared.
        support.until { viewModel.uiState.value.messages.any { it.id == stored.id } }
        assertEquals("", viewModel.uiState.value.messageText)
        support.composeRule.onNodeWithText("See you at nine").assertExists()
        support.screenshot("text_chat")
    }

    @Test
    fun anIncomingMessageIsMarkedReadAndAFailedOneIsDeleted() {
        // failedId is set inside the suspend block. openChat runs that block in runBlocking before
        // it returns, so the id is filled in before the long click below.
        var failedId = ""
        openChat {
            // An incoming message dated one minute back and stored as DELIVERED. Opening the chat
            // is expected to move it to READ.
            messages.receiveMessage(
                ChatMessage(
                    "in1", "dana", "Are you there?", MessageDirection.INCOMING, MessageStatus.DELIVERED,
                    MessageType.TEXT, System.currentTimeMillis() - 60_000
                )
            )
            // sendMessage stores an outgoing message, which is then forced to FAILED so that
            // long-pressing it brings up the failed-message menu with Retry and Delete.
            failedId = messages.sendMessage("dana", "Lost words").id
            messages.updateMessageStatus(failedId, MessageStatus.FAILED)
        }
        support.until { runBlocking { messages.getMessageById("in1") }?.status == MessageStatus.READ }

        support.composeRule.onNodeWithText("Lost words").performTouchInput { longClick() }
        support.until { support.textShown("Retry") }
        support.screenshot("failed_message_menu")
        support.composeRule.onNodeWithText("Delete").performClick()
        // Delete must remove the message both from the store and from the screen.
        support.until { runBlocking { messages.getMessageById(failedId) } == null && !support.textShown("Lost words") }
    }

    @Test
    fun attachmentMenuStartsCameraPhotoPickerAndDocumentPicker() {
        openChat()
        // The activity shadow records the intents started for a result, which is how the pickers'
        // launches are seen.
        val activity = shadowOf(support.composeRule.activity)
        // Each pick opens the attachment menu again. It waits for the row, clicks it, then takes
        // the recorded intent.
        fun pick(row: String): Intent {
            support.composeRule.onNodeWithContentDescription("Attach file").performClick()
            support.until { support.textShown(row) }
            if (row == "Camera") {
                // The sheet slides in on the test clock.
                support.composeRule.mainClock.advanceTimeBy(1_000)
                support.screenshot("attachment_menu")
            }
            support.composeRule.onNodeWithText(row).performClick()
            support.until { activity.peekNextStartedActivityForResult() != null }
            // nextStartedActivityForResult removes the intent it returns, so the next pick's peek
            // sees only its own launch.
            return activity.nextStartedActivityForResult.intent
        }

        val camera = pick("Camera")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The capture target must be a URI from the app's FileProvider authority, so the camera
        // app can write into app storage.
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!
        assertEquals("com.cymevio.android.fileprovider", output.authority)

        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick("Photos").action)

        val documents = pick("Documents")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.action)
        // The document picker accepts any MIME type.
        assertEquals("*/*", documents.type)
    }

    @Test
    fun aPhotoTakenWhileTheChatWasRecreatedIsSent() {
        // This device has a user, room to stage files and Dana's public key, so the photo can be
        // sealed for her.
        StartTestSupport.installKeystore()
        // Registers 100,000 total, free and available blocks for noBackupFilesDir, so the
        // free-space check finds room to stage the photo.
        ShadowStatFs.registerStats(graph.context.noBackupFilesDir, 100_000, 100_000, 100_000)
        openChat {
            graph.get<UserRepositoryImpl>().createUser("User")
            graph.get<UserPreferencesRepositoryImpl>().setLoginCodeHash("hash")
            // A fresh 2048-bit RSA key stands for Dana. Its encoded form is hex-encoded two
            // lowercase digits per byte, so a byte of 0x30 becomes "30".
            val danaKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().public
            graph.get<ContactRepositoryImpl>().verifyContactById("dana", "DANA", danaKey.encoded.joinToString("") { "%02x".format(it) })
        }
        support.composeRule.onNodeWithContentDescription("Attach file").performClick()
        support.until { support.textShown("Camera") }
        support.composeRule.onNodeWithText("Camera").performClick()
        val activity = shadowOf(support.composeRule.activity)
        support.until { activity.peekNextStartedActivityForResult() != null }
        val camera = activity.nextStartedActivityForResult.intent

        // The camera app writes the photo to the capture file's URI while the chat is recreated.
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!
        // Writes an 8×8 ARGB image, compressed as JPEG at quality 90, through the content resolver
        // into the capture URI, as a camera app would.
        graph.context.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Exactly one capture file must exist under cacheDir/camera; single() throws otherwise.
        // Its name is matched against the sent message below.
        val capture = File(graph.context.cacheDir, "camera").listFiles()!!.single()
        // The restore takes two frames (the old content goes, the new one comes): the clock runs.
        support.composeRule.mainClock.autoAdvance = true
        restoration.emulateSavedInstanceStateRestore()
        // Auto advance is turned back off before the result arrives, so the steps after the
        // restore run on the manual clock again.
        support.composeRule.mainClock.autoAdvance = false
        // The camera result is delivered only after the recreation, so it must reach the restored
        // screen.
        activity.receiveResult(camera, Activity.RESULT_OK, null)

        support.until { runBlocking { messages.observeMessagesForContact("dana").first() }.any { it.fileName == capture.name } }
        // The capture file must be gone after the send.
        assertFalse(capture.exists())
    }

    @Test
    fun holdingAReceivedFileOpensItInAViewer() {
        // A small file under filesDir/transfers that holds only a PDF header line.
        val report = File(graph.context.filesDir, "transfers/report.pdf").apply {
            parentFile!!.mkdirs(); writeText("%PDF-1.4")
        }
        runBlocking {
            messages.saveFileMessage(
                "dana", "report.pdf", report.length(), "application/pdf", report.absolutePath,
                MessageDirection.INCOMING, MessageStatus.READ
            )
        }
        openChat()
        support.until { support.textShown("report.pdf") }
        support.composeRule.onNodeWithText("report.pdf").performTouchInput { longClick() }
        // The viewer launch is looked for on the application's shadow, not on the activity's list
        // of launches for a result.
        val app = shadowOf(graph.context as android.app.Application)
        support.until { app.peekNextStartedActivity() != null }
        support.screenshot("open_file")

        val viewer = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        assertEquals("com.cymevio.android.fileprovider", viewer.data!!.authority)
        // The URI path mirrors the file's location relative to filesDir.
        assertEquals("/transfers/report.pdf", viewer.data!!.path)
        // The viewer must be granted read access to the content URI.
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun neverInChatInfoKeepsTheGlobalTimerOffThisChat() {
        val preferences = graph.get<UserPreferencesRepositoryImpl>()
        // The global preference is set to timed with a duration of 3600 s before the info screen
        // opens, so that choosing Never must override it for this chat.
        runBlocking {
            preferences.setMessageExpirationMode(ExpirationMode.TIMED.value)
            preferences.setMessageExpirationDuration(3600.0)
            graph.get<ContactRepositoryImpl>().addContact(
                Contact(id = "dana", alias = "Dana", trusted = true, relayKey = "relay-key")
            )
        }
        val contacts = graph.get<ContactRepositoryImpl>()
        val viewModel = openChatInfo()
        support.until { viewModel.uiState.value.contact != null }

        support.composeRule.onNodeWithText("Never").performScrollTo().performClick()
        support.until { runBlocking { contacts.getContact("dana") }?.expirationMode == ExpirationMode.NEVER }
        support.screenshot("chat_info_never")

        // The send runs in its own IO coroutine outside the UI and is not joined, so its result is
        // polled for below.
        CoroutineScope(Dispatchers.IO).launch { graph.get<MessagingServiceImpl>().sendMessage("dana", "Kept") }
        support.until { runBlocking { messages.observeMessagesForContact("dana").first() }.isNotEmpty() }
        val sent = runBlocking { messages.observeMessagesForContact("dana").first() }.single()
        // Neither an expiration mode nor an expiry time may be set on the message, even though the
        // global timer is on.
        assertNull(sent.expirationMode)
        assertNull(sent.expiresAt)
    }

    @Test
    fun tapASharedFileToOpenItThenClearTheHistory() {
        val photo = File(graph.context.filesDir, "transfers/photo.jpg").apply {
            parentFile!!.mkdirs()
            // 2048 bytes whose values count upward and wrap through toByte, so index 256 becomes 0
            // again.
            writeBytes(ByteArray(2048) { it.toByte() })
        }
        runBlocking {
            // A plain contact, with no trust flag and no relay key.
            graph.get<ContactRepositoryImpl>().addContact(Contact(id = "dana", alias = "Dana"))
            messages.saveFileMessage(
                contactId = "dana", fileName = "photo.jpg", fileSize = photo.length(), fileMimeType = "image/jpeg",
                fileLocalPath = photo.absolutePath, direction = MessageDirection.INCOMING, status = MessageStatus.READ,
            )
        }
        val viewModel = openChatInfo()
        // Waits until the shared files have loaded before opening the Images group, which is
        // labelled with its count of one.
        support.until { viewModel.uiState.value.sharedFiles.isNotEmpty() }

        support.composeRule.onNodeWithText("Images (1)").performScrollTo().performClick()
        support.composeRule.onNodeWithText("photo.jpg").performScrollTo().performClick()
        // The viewer intent is read right after the click, without polling.
        val opened = shadowOf(graph.context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("image/jpeg", opened.type)
        support.screenshot("chat_info_shared_media")

        support.composeRule.onNodeWithText("Clear messages").performScrollTo().performClick()
        // The first click opens the confirmation; this one confirms it.
        support.composeRule.onNodeWithText("Clear history").performClick()
        // Clearing the history must also delete the stored file, not only the message rows.
        support.until { !photo.exists() }
        assertTrue(runBlocking { messages.observeMessagesForContact("dana").first() }.isEmpty())
        // After clearing, the confirmation dialog must be closed and the shared files list
        // emptied.
        assertFalse(viewModel.uiState.value.confirmDialog.showClearHistoryConfirm)
        assertTrue(viewModel.uiState.value.sharedFiles.isEmpty())
    }
}
