/*
 * Holds the whole Home screen state as one immutable value, with a default for every field, so an
 * instance built with no arguments is valid. The getters at the end derive list views from the
 * stored fields: a non-null filteredContacts marks an active search and replaces contacts for
 * display.
 */
package com.cymevio.android.presentation.screens.home

import com.cymevio.android.domain.model.RotationEvent
import com.cymevio.android.domain.model.User
import com.cymevio.android.presentation.screens.contacts.EditCodeSheetState

/**
 * UI state for the Home screen.
 */
data class HomeUiState(
    // --- Contact list ---
    val contacts: List<ContactWithLastMessage> = emptyList(),
    val filteredContacts: List<ContactWithLastMessage>? = null,
    val currentUser: User? = null,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,

    // --- Connection status ---
    val connectionStatus: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val networkStatus: String = "",
    val serverInfo: String = "",
    val isDiscoveryHealthy: Boolean = true,
    val lastRotationEvent: RotationEvent? = null,

    // --- Error ---
    val errorMessage: String? = null,

    // --- Multi-select ---
    val isSelectionMode: Boolean = false,
    val isLongPressMode: Boolean = false,
    val selectedContactIds: Set<String> = emptySet(),

    // --- Add contact form ---
    val newContactName: String = "",
    val newContactCode: String = "",
    val inlineError: String? = null,
    val isAddingContact: Boolean = false,

    // --- Chat list actions ---
    val shareText: String? = null,
    val editCodeSheet: EditCodeSheetState? = null
) {
    /**
     * False while loading, so an empty list is not reported as empty before the first load ends.
     */
    val isEmpty: Boolean get() = contacts.isEmpty() && !isLoading
    val isSearchActive: Boolean get() = filteredContacts != null
    /**
     * An empty filtered list still wins over contacts, so a search with no matches shows nothing.
     */
    val displayContacts: List<ContactWithLastMessage>
        get() = filteredContacts ?: contacts
    /**
     * Without a search an empty list gives false here, and isEmpty covers that case.
     */
    val isSearchEmpty: Boolean get() = isSearchActive && displayContacts.isEmpty()
    val selectedCount: Int get() = selectedContactIds.size
    val hasSelection: Boolean get() = selectedContactIds.isNotEmpty()
    /**
     * Reads the full contacts list, so unread contacts hidden by a search still count.
     */
    val hasUnread: Boolean get() = contacts.any { it.unreadCount > 0 }
}
