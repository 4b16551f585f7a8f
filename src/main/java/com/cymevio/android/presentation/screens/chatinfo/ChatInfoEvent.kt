package com.cymevio.android.presentation.screens.chatinfo

/** One-shot UI events emitted by the chat info screen. */
sealed interface ChatInfoEvent {
    /**
     * A data object has one instance, so equality holds and toString prints its name.
     */
    data object ContactDeleted : ChatInfoEvent
}
