/*
 * Lays out the home screen as one vertical column of status banners, the current user's header, an
 * animated search bar, and a body chosen from loading, no-search-results, an inline add-contact
 * form or the contact list. Everything shown is read from a single HomeUiState, plus the search
 * query and the search-bar visibility flag. Every user action goes back up through the supplied
 * callbacks and is not handled here. The column passes nested-scroll events from its children to
 * searchBarScrollConnection, and a tap anywhere in it clears keyboard focus.
 */
package com.cymevio.android.presentation.screens.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import com.cymevio.android.presentation.components.ConnectionStatusBanner
import com.cymevio.android.presentation.components.ContactsCard
import com.cymevio.android.presentation.components.ContactsHeader

/**
 * isSearchBarVisible is only read here, never written. codeExpirationDate goes unchanged to
 * ContactsHeader.
 */
@Composable
internal fun HomeContent(
    innerPadding: PaddingValues,
    searchBarScrollConnection: NestedScrollConnection,
    uiState: HomeUiState,
    searchQuery: String,
    onSearchQueryChanged: (String) -> Unit,
    onClearSearch: () -> Unit,
    isSearchBarVisible: MutableState<Boolean>,
    onNewContactNameChanged: (String) -> Unit,
    onNewContactCodeChanged: (String) -> Unit,
    onClearInlineForm: () -> Unit,
    onSubmitInlineContact: () -> Unit,
    onContactClick: (String) -> Unit,
    onDeleteContact: (String) -> Unit,
    onTogglePin: (String) -> Unit,
    onToggleMute: (String) -> Unit,
    onStartCall: (String, Boolean) -> Unit,
    onCallUnavailable: () -> Unit,
    onEditCode: (String) -> Unit,
    onToggleSelectionMode: () -> Unit,
    onToggleContactSelection: (String) -> Unit,
    onEnterLongPressMode: (String) -> Unit,
    onLongPressToggleContact: (String) -> Unit,
    onShareClick: () -> Unit,
    onRefreshCode: () -> Unit,
    codeExpirationDate: Long
) {
    // Read during composition so the tap handler below can close over it.
    val focusManager = LocalFocusManager.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .nestedScroll(searchBarScrollConnection)
            // Tapping outside a text field clears focus
            .pointerInput(Unit) {
                // With the key Unit the gesture handler is not restarted on recomposition, so it
                // keeps the focusManager captured the first time.
                detectTapGestures(onTap = { focusManager.clearFocus() })
            }
    ) {
        ConnectionStatusBanner(uiState.connectionStatus)
        DiscoveryHealthBanner(uiState.isDiscoveryHealthy)
        val currentUser = uiState.currentUser
        // With no current user the header is left out, so the search bar or body sits directly
        // under the banners.
        if (currentUser != null) {
            ContactsHeader(
                currentUser.userCode,
                currentUser.userHash,
                uiState.networkStatus,
                uiState.serverInfo,
                codeExpirationDate,
                onToggleSelectionMode,
                onRefreshCode,
                onShareClick
            )
        }
        // Same as isSearchActive or (flag and contacts not empty). An active search keeps the bar
        // shown even with zero contacts. With no contacts and no active search, the bar stays
        // hidden even when the flag is true.
        AnimatedVisibility(
            visible = (isSearchBarVisible.value || uiState.isSearchActive) &&
                (uiState.contacts.isNotEmpty() || uiState.isSearchActive),
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            HomeSearchBar(searchQuery, onSearchQueryChanged, onClearSearch)
        }
        when {
            // Branch order matters because the first true condition wins. Loading overrides
            // everything, and isSearchEmpty is checked before isEmpty so a search with no matches
            // offers a clear-search action instead of the add-contact form.
            uiState.isLoading -> LoadingState()
            uiState.isSearchEmpty -> SearchEmptyState(onClearSearch)
            // The form's fields and error come from uiState, and each edit or submit is sent back
            // through the callbacks. The list branch below uses displayContacts, not contacts.
            uiState.isEmpty -> ContactsCard(
                uiState.newContactName,
                uiState.newContactCode,
                uiState.inlineError,
                uiState.isAddingContact,
                onNewContactNameChanged,
                onNewContactCodeChanged,
                onClearInlineForm,
                onSubmitInlineContact
            )
            else -> ContactsList(
                uiState.displayContacts,
                onContactClick,
                onDeleteContact,
                onTogglePin,
                onToggleMute,
                onStartCall,
                onCallUnavailable,
                onEditCode,
                uiState.isSelectionMode,
                uiState.isLongPressMode,
                uiState.selectedContactIds,
                onToggleContactSelection,
                onEnterLongPressMode,
                onLongPressToggleContact
            )
        }
    }
}
