/*
 * Draws the chat screen as layers in one box that shrinks for the on-screen keyboard. The message
 * area sits at the back and is the blur source. A scroll-to-bottom button, a floating header and a
 * bottom column with transfer progress and the input bar are drawn over it, followed by a
 * snackbar. The header and bottom column write their measured pixel heights into the mutable int
 * states. Other elements are inset using the separate Dp height states, so the list, placeholder,
 * button and snackbar follow the bars as they resize.
 */
package com.cymevio.android.presentation.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.cymevio.android.domain.model.ActiveTransfer
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.presentation.components.ChatHeaderView
import com.cymevio.android.presentation.components.ChatInputBar
import com.cymevio.android.presentation.components.FileTransferProgressBar
import com.cymevio.android.presentation.components.ScrollToBottomButton

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes every piece of state and every callback as a constructor parameter, so the screen is drawn
 * by calling the instance with no arguments.
 */
internal class ChatScreenBoxContent(
    private val hazeState: HazeState,
    private val uiState: ChatUiState,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val onNavigateBack: () -> Unit,
    private val onStartVoiceCall: () -> Unit,
    private val onStartVideoCall: () -> Unit,
    private val onHeaderTapped: () -> Unit,
    private val onCallUnavailable: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val onRetryMessage: (ChatMessage) -> Unit,
    private val onDeleteFailedMessage: (ChatMessage) -> Unit,
    private val onDecryptionComplete: (String) -> Unit,
    private val onOpenFile: (String, String) -> Unit,
    private val headerHeightDp: State<Dp>,
    private val inputBarHeightDp: State<Dp>,
    private val isScrolledToBottom: State<Boolean>,
    private val headerHeightPx: MutableIntState,
    private val inputBarHeightPx: MutableIntState,
    private val activeTransfers: List<ActiveTransfer>,
    private val onCancelTransfer: (String) -> Unit,
    private val onMessageTextChanged: (String) -> Unit,
    private val onSendMessage: () -> Unit,
    private val onAttachFile: () -> Unit,
    private val onMicClick: () -> Unit,
    private val returnKeySends: Boolean,
) {
    /**
     * Children of the outer Box are drawn in declaration order, so each later element covers the
     * earlier ones; the header also gets a zIndex of 1.
     */
    @Composable
    operator fun invoke() {
        // Message list — fills entire screen, floats behind header and input bar
        Box(modifier = Modifier.fillMaxSize().imePadding()) {
            // Marks only the message area as the haze source; the button, header and input bar
            // receive the same hazeState, so they blur what lies behind them.
            Box(modifier = Modifier.fillMaxSize().hazeSource(state = hazeState)) {
                // Loading is checked before emptiness, so an empty list still shows the spinner
                // while isLoading is true.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                    )
                } else if (uiState.messages.isEmpty()) {
                    // The top padding of the header height moves the centred placeholder below the
                    // floating header instead of leaving it partly hidden behind it.
                    EmptyConversationPlaceholder(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(top = headerHeightDp.value),
                    )
                } else {
                    // The list fills the whole box and is given both bar heights, so it can inset
                    // its own content while still scrolling beneath the translucent bars.
                    MessageList(
                        messages = uiState.messages,
                        contactInitials = remember(uiState.contact?.displayName) {
                            // Builds up to two initials from the words of the display name. For
                            // example, "ada  lovelace king" splits on single spaces into "ada",
                            // "", "lovelace" and "king"; the empty piece is dropped, two words are
                            // kept, and the result is "AL". A null contact or name gives "". The
                            // value is remembered per display name, so it is recomputed only when
                            // that name changes.
                            uiState.contact?.displayName
                                ?.split(" ")?.filter { it.isNotEmpty() }
                                ?.take(2)
                                ?.mapNotNull { it.firstOrNull()?.uppercase() }
                                ?.joinToString("") ?: ""
                        },
                        firstUnreadMessageId = uiState.firstUnreadMessageId,
                        initialUnreadCount = uiState.initialUnreadCount,
                        decryptingMessageIds = uiState.decryptingMessageIds,
                        onRetryMessage = onRetryMessage,
                        onDeleteFailedMessage = onDeleteFailedMessage,
                        onDecryptionComplete = onDecryptionComplete,
                        onOpenFile = onOpenFile,
                        listState = listState,
                        headerHeightDp = headerHeightDp.value,
                        inputBarHeightDp = inputBarHeightDp.value,
                        nowMs = uiState.nowMs,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }

            // Scroll-to-bottom button — visible when not scrolled to the bottom, with the unread count
            if (uiState.messages.isNotEmpty()) {
                // Shown only when there are messages, which keeps the index used by the non-unread
                // branch at zero or above; within that, the button's visibility follows
                // isScrolledToBottom.
                ScrollToBottomButton(
                    visible = !isScrolledToBottom.value,
                    unreadCount = uiState.unreadWhileScrolledUp,
                    hazeState = hazeState,
                    onClick = {
                        coroutineScope.launch {
                            // The branch reads unreadWhileScrolledUp when the click runs inside
                            // the coroutine, not when the button was composed.
                            if (uiState.unreadWhileScrolledUp > 0) {
                                // Inside this branch the condition is already true, so the list
                                // always gets two entries and marker is 2.
                                val marker = buildList {
                                    if (uiState.unreadWhileScrolledUp > 0) add(Unit)
                                    add(Unit)
                                }.size
                                // With 10 messages and unread items, the target index is 10 + 2 -
                                // 1 = 11, two past the last message's index of 9.
                                listState.animateScrollToItem(uiState.messages.size + marker - 1)
                            } else {
                                // With 10 messages and nothing unread, this scrolls to index 9,
                                // the last message.
                                listState.animateScrollToItem(uiState.messages.size - 1)
                            }
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = inputBarHeightDp.value + 16.dp),
                )
            }

            // Glass header — always visible, sits on top of content
            ChatHeaderView(
                contact = uiState.contact,
                isConnected = uiState.isConnected,
                onNavigateBack = onNavigateBack,
                onVoiceCall = onStartVoiceCall,
                onVideoCall = onStartVideoCall,
                onHeaderTapped = onHeaderTapped,
                onUnavailableTap = onCallUnavailable,
                hazeState = hazeState,
                modifier = Modifier
                    .zIndex(1f)
                    .onSizeChanged { headerHeightPx.intValue = it.height },
            )

            // Transfer progress and input bar pinned to the bottom; their height is tracked
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { inputBarHeightPx.intValue = it.height },
                verticalArrangement = Arrangement.Top,
            ) {
                // The transfer bar is inside the measured column, so inputBarHeightPx includes its
                // height, and anything padded by inputBarHeightDp clears both bars.
                FileTransferProgressBar(
                    transfers = activeTransfers,
                    onCancel = onCancelTransfer,
                )
                // The input is enabled only when a contact is loaded and canSendToContact is true;
                // a null contact disables it whatever the flag says.
                ChatInputBar(
                    messageText = uiState.messageText,
                    onMessageTextChanged = onMessageTextChanged,
                    onSendClicked = onSendMessage,
                    onAttachClicked = onAttachFile,
                    onMicClicked = onMicClick,
                    isSending = uiState.isSending,
                    isEnabled = uiState.contact != null && uiState.canSendToContact,
                    returnKeySends = returnKeySends,
                    hazeState = hazeState,
                )
            }
            // Snackbar sits just above the input bar
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = inputBarHeightDp.value),
            )
        }
    }
}
