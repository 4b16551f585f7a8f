package com.cymevio.android.presentation.chat

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageType
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.chat.ChatScreenContentLambda
import com.cymevio.android.presentation.screens.chat.ChatUiState
import com.cymevio.android.presentation.theme.PRVCTheme
import dev.chrisbanes.haze.HazeState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * J8: the chat screen's body (ChatScreenContentLambda, as ChatScreen lays it out) on a given
 * ChatUiState, since ChatViewModel needs the whole messaging stack: typing and sending, no send
 * while the field is empty, and Retry and Delete on a failed bubble. Every callback is recorded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class TextChatScreenTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    private val calls = mutableListOf<String>()

    private fun message(id: String, text: String, direction: MessageDirection, status: MessageStatus, at: Long) =
        ChatMessage(id = id, contactId = "dana", content = text, direction = direction, status = status, type = MessageType.TEXT, timestamp = at)

    private val failed = message("m2", "Lost words", MessageDirection.OUTGOING, MessageStatus.FAILED, 2_000L)
    private val state = mutableStateOf(
        ChatUiState(
            contact = Contact(id = "dana", alias = "Dana Scully", connected = true),
            messages = listOf(message("m1", "Hello there", MessageDirection.INCOMING, MessageStatus.READ, 1_000L), failed),
            isConnected = true,
            canSendToContact = true,
        )
    )

    @Test
    fun typeAndSendThenRetryAndDeleteAFailedMessage() {
        support.composeRule.setContent {
            val uiState by state
            val listState = rememberLazyListState()
            PRVCTheme {
                ChatScreenContentLambda(
                    hazeState = remember { HazeState() },
                    uiState = uiState,
                    coroutineScope = rememberCoroutineScope(),
                    listState = listState,
                    onNavigateBack = { calls += "back" },
                    onStartVoiceCall = { calls += "voice" },
                    onStartVideoCall = { calls += "video" },
                    onHeaderTapped = { calls += "info" },
                    onCallUnavailable = { calls += "unavailable" },
                    snackbarHostState = remember { SnackbarHostState() },
                    onRetryMessage = { calls += "retry:${it.id}" },
                    onDeleteFailedMessage = { calls += "delete:${it.id}" },
                    onDecryptionComplete = { calls += "decrypted:$it" },
                    onOpenFile = { path, _ -> calls += "open:$path" },
                    headerHeightDp = remember { mutableStateOf(120.dp) },
                    inputBarHeightDp = remember { mutableStateOf(60.dp) },
                    isScrolledToBottom = remember { mutableStateOf(true) },
                    headerHeightPx = remember { mutableIntStateOf(0) },
                    inputBarHeightPx = remember { mutableIntStateOf(0) },
                    activeTransfers = emptyList(),
                    onCancelTransfer = { calls += "cancel:$it" },
                    onMessageTextChanged = { state.value = state.value.copy(messageText = it) },
                    onSendMessage = { calls += "send:${state.value.messageText}" },
                    onAttachFile = { calls += "attach" },
                    onMicClick = { calls += "mic" },
                    returnKeySends = false,
                )()
            }
        }
        val rule = support.composeRule
        rule.onNodeWithText("Hello there").assertExists()
        // An empty field offers the microphone, not Send.
        rule.onNodeWithContentDescription("Send").assertDoesNotExist()

        rule.onNode(hasSetTextAction()).performTextInput("See you at nine")
        rule.onNodeWithContentDescription("Send").performClick()
        assertEquals("send:See you at nine", calls.last())

        rule.onNodeWithText("Lost words").performTouchInput { longClick() }
        rule.onNodeWithText("Retry").performClick()
        assertEquals("retry:m2", calls.last())
        rule.onNodeWithText("Lost words").performTouchInput { longClick() }
        support.screenshot("J8-text-chat-failed-menu")
        rule.onNodeWithText("Delete").performClick()
        assertEquals("delete:m2", calls.last())
    }
}
