/*
 * Builds two fixed ChatUiState values and draws each through ChatScreenContent with incognito on
 * and every callback an empty lambda, so the screen renders from static data alone. The first has
 * a verified contact, no messages and no typing indicator. The second sets only the loading flag.
 */
package com.cymevio.android.presentation.screens.chat

import androidx.compose.runtime.Composable
import com.cymevio.android.domain.model.Contact

@Composable
private fun ChatScreenContentPreview() {
    // Read once per composition, so the contact's lastActive shifts each time this preview is
    // composed.
    val now = System.currentTimeMillis()
    val contact = Contact(
        id               = "contact1",
        name             = "Jane Smith",
        alias            = null,
        relayServerUrl   = null,
        isVerified       = true,
        trustScore       = 100,
        isSuspended      = false,
        suspendedReason  = null,
        lastActive       = now,
        relayKeyHash     = "preview-relay-key"
    )
    val state = ChatUiState(
        contact         = contact,
        messages        = emptyList(),
        isContactTyping = false
    )
    // onSendReaction takes two arguments, hence the two-parameter lambda; every other callback
    // does nothing, so taps in the preview have no effect.
    ChatScreenContent(
        state                   = state,
        isIncognito             = true,
        onNavigateBack          = {},
        onInputChange           = {},
        onSendMessage           = {},
        onOpenCamera            = {},
        onLoadMoreMessages      = {},
        onConsumeCapture        = {},
        onRetryMessage          = {},
        onNavigateToFullMap     = {},
        onNavigateToLinkPreview = {},
        onSendReaction          = { _, _ -> },
        onNavigateToSettings    = {},
        onAddContact            = {},
        onUnblockContact        = {},
        onChallengeContact      = {}
    )
}

@Composable
private fun ChatScreenLoadingPreview() {
    // Only isLoading is given; every other field keeps ChatUiState's own defaults.
    val state = ChatUiState(
        isLoading   = true
    )
    ChatScreenContent(
        state                   = state,
        isIncognito             = true,
        onNavigateBack          = {},
        onInputChange           = {},
        onSendMessage           = {},
        onOpenCamera            = {},
        onLoadMoreMessages      = {},
        onConsumeCapture        = {},
        onRetryMessage          = {},
        onNavigateToFullMap     = {},
        onNavigateToLinkPreview = {},
        onSendReaction          = { _, _ -> },
        onNavigateToSettings    = {},
        onAddContact            = {},
        onUnblockContact        = {},
        onChallengeContact      = {}
    )
}
