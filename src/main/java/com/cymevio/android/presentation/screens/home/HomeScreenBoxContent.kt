/*
 * Lays out the home screen from a snapshot of UI state plus a set of callbacks, when invoked. A
 * full-size Box holds a transparent Scaffold, with HomeScreenBottomBar as its bottom bar and
 * HomeScreenScaffoldContent as its body. A LongPressActionBar is stacked on top while long-press
 * mode is on. State flows down through uiState, searchQuery, codeExpirationDate and the
 * MutableState holders. User actions flow back up through the lambdas, each handed unchanged to
 * the child that raises it.
 */
package com.cymevio.android.presentation.screens.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Every value is a val fixed at construction, so a changed uiState, searchQuery or
 * codeExpirationDate only shows after a new instance is built and invoked. The MutableState fields
 * are the only channel through which children and the action bar can change shared flags, such as
 * dialog or search-bar visibility, in place.
 */
internal class HomeScreenBoxContent(
    private val uiState: HomeUiState,
    private val onExitLongPressMode: () -> Unit,
    private val onPinSelectedContacts: () -> Unit,
    private val onMuteSelectedContacts: () -> Unit,
    private val onMarkSelectedAsRead: () -> Unit,
    private val onSettingsClick: () -> Unit,
    private val onAddContactClick: () -> Unit,
    private val showBulkDeleteDialog: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val searchBarScrollConnection: SearchBarScrollConnection,
    private val onClearSearch: () -> Unit,
    private val onNewContactNameChanged: (String) -> Unit,
    private val onNewContactCodeChanged: (String) -> Unit,
    private val onClearInlineForm: () -> Unit,
    private val onSubmitInlineContact: () -> Unit,
    private val onContactClick: (String) -> Unit,
    private val onDeleteContact: (String) -> Unit,
    private val onTogglePin: (String) -> Unit,
    private val onToggleMute: (String) -> Unit,
    private val onStartCall: (String, Boolean) -> Unit,
    private val onCallUnavailable: () -> Unit,
    private val onEditCode: (String) -> Unit,
    private val onToggleContactSelection: (String) -> Unit,
    private val onEnterLongPressMode: (String) -> Unit,
    private val onLongPressToggleContact: (String) -> Unit,
    private val codeExpirationDate: Long,
    private val onToggleSelectionMode: () -> Unit,
    private val onRefreshCode: () -> Unit,
    private val onShareClick: () -> Unit,
    private val isSearchBarVisible: MutableState<Boolean>,
    private val searchQuery: String,
    private val onSearchQueryChanged: (String) -> Unit,
    private val showLongPressDeleteDialog: MutableState<Boolean>,
) {
    // Declared as an operator so callers can write content(scope) instead of
    // content.invoke(scope).
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
    ) {
        // Box draws its children in order, so the long-press bar added after the Scaffold is drawn
        // over it rather than pushing it aside.
        Box(modifier = Modifier.fillMaxSize()) {
            // The transparent container lets whatever lies behind this composable show through.
            // Zero content insets mean the Scaffold adds no system-bar padding, so innerPadding
            // only reserves room for the bottom bar.
            Scaffold(
                topBar = {},
                bottomBar = {
                    HomeScreenBottomBar(
                        uiState,
                        onMarkSelectedAsRead,
                        onSettingsClick,
                        onAddContactClick,
                        showBulkDeleteDialog,
                    )
                },
                snackbarHost = { SnackbarHost(snackbarHostState) },
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) { innerPadding ->
                HomeScreenScaffoldContent(
                    innerPadding,
                    searchBarScrollConnection,
                    uiState,
                    onClearSearch,
                    onNewContactNameChanged,
                    onNewContactCodeChanged,
                    onClearInlineForm,
                    onSubmitInlineContact,
                    onContactClick,
                    onDeleteContact,
                    onTogglePin,
                    onToggleMute,
                    onStartCall,
                    onCallUnavailable,
                    onEditCode,
                    onToggleContactSelection,
                    onEnterLongPressMode,
                    onLongPressToggleContact,
                    codeExpirationDate,
                    onToggleSelectionMode,
                    onRefreshCode,
                    onShareClick,
                    isSearchBarVisible,
                    searchQuery,
                    onSearchQueryChanged,
                )
            }

            // Action bar drawn over the scaffold while contacts are selected by long press
            if (uiState.isLongPressMode) {
                // The delete action only sets showLongPressDeleteDialog to true instead of
                // deleting anything. Removal of the selected contacts depends on whatever observes
                // that flag and shows the dialog.
                LongPressActionBar(
                    uiState.selectedCount,
                    onExitLongPressMode,
                    onPinSelectedContacts,
                    onMuteSelectedContacts,
                    { showLongPressDeleteDialog.value = true },
                )
            }
        }
    }
}
