/*
 * Builds the Home screen around HomeViewModel: HomeScreen collects the view model's flows, runs
 * one-shot effects for snackbars, toasts, errors and sharing, and passes view model methods down
 * as callbacks. The other composables here draw the parts those callbacks are wired to. State goes
 * down into HomeScreenBoxContent, and HomeScreenScaffoldContent forwards the same set to
 * HomeContent. User actions come back up as view model calls or navigation lambdas. Some state
 * lives in the composition rather than in the view model: the search bar visibility, one
 * MutableState shared with SearchBarScrollConnection, the two bulk delete dialog flags handed down
 * so lower composables can raise them, and ContactsList's pending single delete.
 */
package com.cymevio.android.presentation.screens.home

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.R
import com.cymevio.android.presentation.components.BottomNavBar
import com.cymevio.android.presentation.components.ConfirmationDialog
import com.cymevio.android.presentation.components.GlassPillButton
import com.cymevio.android.presentation.components.NavTab
import com.cymevio.android.presentation.components.PRVCBackground
import com.cymevio.android.presentation.screens.contacts.EditContactCodeSheet
import com.cymevio.android.presentation.theme.prvcColors
import kotlinx.coroutines.launch

/**
 * Used only by shareText's log line when no app can take the share intent.
 */
private const val TAG = "HomeScreen"

/**
 * The Home dashboard: own code header, connection banners, search, the contact list (or the inline
 * add form while there are no contacts), selection and long-press actions, and the Edit Contact
 * sheet. Navigation leaves through the callbacks; [onStartCall] takes the contact id and whether
 * the call is a video call.
 *
 * The share chooser lives here: [HomeViewModel.onShareCode] sets a one-shot share text, which is
 * sent with ACTION_SEND through a chooser and then cleared. Tapping the own code copies it to the
 * clipboard (ContactsHeader).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onNavigateToChat: (String) -> Unit,
    onNavigateToAddContact: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onStartCall: (contactId: String, isVideo: Boolean) -> Unit,
    viewModel: HomeViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    // The deadline can be null; it is mapped to 0 where it is handed down.
    val codeExpirationDate by viewModel.codeExpirationDate.collectAsStateWithLifecycle()
    // Captured once per composition and used for the toasts and the share chooser started from the
    // effects below.
    val context = LocalContext.current

    // Remembered so queued and showing snackbars survive recomposition; both the snackbar event
    // collector and the error effect post to this one host.
    val snackbarHostState = remember { SnackbarHostState() }
    // Shown at first; scrolling the list down hides the search bar and scrolling up brings it back.
    val isSearchBarVisible = remember { mutableStateOf(true) }
    // Built once around the same MutableState that is passed down as isSearchBarVisible, so the
    // scroll connection and HomeContent's AnimatedVisibility read and write one object.
    val searchBarScrollConnection = remember { SearchBarScrollConnection(isSearchBarVisible) }
    // Both dialog flags belong to this composable: they are passed down so the bottom bar and the
    // box content can open a dialog, and only the dialogs below reset them to false.
    val showBulkDeleteDialog = remember { mutableStateOf(false) }
    val showLongPressDeleteDialog = remember { mutableStateOf(false) }

    // One collector per flow, each for as long as the screen is composed. showSnackbar suspends
    // until the snackbar is gone, so messages are shown one after the other.
    LaunchedEffect(viewModel) {
        // Keyed on the view model instance, so the collector restarts only if a different view
        // model is passed in, not on each uiState change.
        viewModel.snackbarEvents.collect { snackbarHostState.showSnackbar(it) }
    }
    LaunchedEffect(viewModel) {
        // Toasts use the context captured at composition and are not queued through the snackbar
        // host, so they can show at the same time as a snackbar.
        viewModel.identityRotationToasts.collect { toast ->
            Toast.makeText(context, toast.message, Toast.LENGTH_LONG).show()
        }
    }
    // The error is cleared after it was shown; clearing it first would cancel this effect and with
    // it the snackbar.
    LaunchedEffect(uiState.errorMessage) {
        // Setting the error to null through clearError changes the key again, and the new run
        // stops right here. Because the key goes to null in between, the same text set a second
        // time is shown again.
        val message = uiState.errorMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.clearError()
    }
    // shareText is one-shot: cleared after the chooser started, so the next tap shows it again.
    LaunchedEffect(uiState.shareText) {
        val text = uiState.shareText ?: return@LaunchedEffect
        // startActivity returns once the chooser is launched, not when the user picks a target.
        // The text is cleared right after that, whether or not anything was shared.
        shareText(context, text)
        viewModel.clearShareText()
    }

    // PRVCBackground draws behind everything, and the pull-to-refresh box fills it. The spinner
    // follows uiState.isRefreshing rather than a local flag, so it stays until the view model
    // clears it.
    PRVCBackground {
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = viewModel::onRefresh,
            modifier = Modifier.fillMaxSize()
        ) {
            // HomeScreenBoxContent is called with the arguments, and what it returns is then
            // invoked with the PullToRefreshBox's BoxScope receiver. In the combined lambdas, such
            // as settings, add contact and contact click, the view model is told first and
            // navigation happens after.
            HomeScreenBoxContent(
                uiState = uiState,
                onExitLongPressMode = viewModel::onExitLongPressMode,
                onPinSelectedContacts = viewModel::onPinSelectedContacts,
                onMuteSelectedContacts = viewModel::onMuteSelectedContacts,
                onMarkSelectedAsRead = viewModel::onMarkSelectedAsRead,
                onSettingsClick = {
                    viewModel.onSettingsClick()
                    onNavigateToSettings()
                },
                onAddContactClick = {
                    viewModel.onAddContactClick()
                    onNavigateToAddContact()
                },
                showBulkDeleteDialog = showBulkDeleteDialog,
                snackbarHostState = snackbarHostState,
                searchBarScrollConnection = searchBarScrollConnection,
                onClearSearch = viewModel::onClearSearch,
                onNewContactNameChanged = viewModel::onNewContactNameChanged,
                onNewContactCodeChanged = viewModel::onNewContactCodeChanged,
                onClearInlineForm = viewModel::onClearInlineForm,
                onSubmitInlineContact = viewModel::onSubmitInlineContact,
                onContactClick = { contactId ->
                    viewModel.onContactClick(contactId)
                    onNavigateToChat(contactId)
                },
                onDeleteContact = viewModel::onDeleteContact,
                onTogglePin = viewModel::onTogglePin,
                onToggleMute = viewModel::onToggleMute,
                onStartCall = onStartCall,
                onCallUnavailable = {
                    Toast.makeText(context, R.string.call_unavailable_offline, Toast.LENGTH_SHORT).show()
                },
                onEditCode = { contactId -> viewModel.onOpenEditCodeSheet(contactId) },
                onToggleContactSelection = viewModel::onToggleContactSelection,
                onEnterLongPressMode = viewModel::onEnterLongPressMode,
                onLongPressToggleContact = viewModel::onLongPressToggleContact,
                // No deadline yet reads as 0, which the header shows as no countdown.
                codeExpirationDate = codeExpirationDate ?: 0L,
                onToggleSelectionMode = viewModel::onToggleSelectionMode,
                onRefreshCode = viewModel::onRefreshCode,
                onShareClick = viewModel::onShareCode,
                isSearchBarVisible = isSearchBarVisible,
                searchQuery = searchQuery,
                onSearchQueryChanged = viewModel::onSearchQueryChanged,
                showLongPressDeleteDialog = showLongPressDeleteDialog,
            )(this)
        }
    }

    // Bulk delete confirmation for the selection made in selection mode. Confirm hides the dialog
    // first and then calls onDeleteSelectedContacts. Dismiss only hides it, and the selection
    // stays as it was.
    if (showBulkDeleteDialog.value) {
        ConfirmationDialog(
            message = stringResource(R.string.selection_delete_title) + "\n" +
                stringResource(R.string.selection_delete_message),
            confirmTitle = stringResource(R.string.selection_delete),
            icon = painterResource(R.drawable.ic_trash),
            iconTint = MaterialTheme.prvcColors.unverifiedShield,
            onConfirm = {
                showBulkDeleteDialog.value = false
                viewModel.onDeleteSelectedContacts()
            },
            onDismiss = { showBulkDeleteDialog.value = false }
        )
    }

    // Same dialog shape for the long-press selection. It deletes through
    // onDeleteSelectedLongPress, so the two selection modes never share a delete call.
    if (showLongPressDeleteDialog.value) {
        ConfirmationDialog(
            message = stringResource(R.string.longpress_delete_title) + "\n" +
                stringResource(R.string.longpress_delete_message),
            confirmTitle = stringResource(R.string.longpress_delete),
            icon = painterResource(R.drawable.ic_trash),
            iconTint = MaterialTheme.prvcColors.unverifiedShield,
            onConfirm = {
                showLongPressDeleteDialog.value = false
                viewModel.onDeleteSelectedLongPress()
            },
            onDismiss = { showLongPressDeleteDialog.value = false }
        )
    }

    // Keyed on the contact, so the sheet's fields start from that contact's values.
    uiState.editCodeSheet?.let { sheet ->
        key(sheet.contactId) {
            // The sheet stays composed as long as uiState.editCodeSheet is non-null. Dismiss and
            // save go only to the view model, so closing it depends on the view model clearing
            // that field.
            EditContactCodeSheet(
                initialAlias = sheet.alias,
                initialCode = sheet.currentCode,
                codeEditable = sheet.codeEditable,
                forceRefresh = sheet.forceRefresh,
                onDismiss = viewModel::onDismissEditCodeSheet,
                onSave = viewModel::onSaveEditCodeSheet
            )
        }
    }
}

/**
 * Sends [text] through the system share chooser. Outside an activity the chooser needs a task of
 * its own.
 */
private fun shareText(context: Context, text: String) {
    // A plain-text ACTION_SEND intent carrying the share text as EXTRA_TEXT.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser's title comes from R.string.share_code.
    val chooser = Intent.createChooser(send, context.getString(R.string.share_code))
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Only ActivityNotFoundException is caught, and it is only logged. The caller clears shareText
    // either way, so a failed share is not retried automatically.
    try {
        context.startActivity(chooser)
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "No activity to share with: ${e.message}")
    }
}

/**
 * The scaffold body: hands the Home state and callbacks on to [HomeContent].
 */
@Composable
internal fun HomeScreenScaffoldContent(
    innerPadding: PaddingValues,
    searchBarScrollConnection: SearchBarScrollConnection,
    uiState: HomeUiState,
    onClearSearch: () -> Unit,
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
    onToggleContactSelection: (String) -> Unit,
    onEnterLongPressMode: (String) -> Unit,
    onLongPressToggleContact: (String) -> Unit,
    codeExpirationDate: Long,
    onToggleSelectionMode: () -> Unit,
    onRefreshCode: () -> Unit,
    onShareClick: () -> Unit,
    isSearchBarVisible: MutableState<Boolean>,
    searchQuery: String,
    onSearchQueryChanged: (String) -> Unit,
) {
    // Pure forwarding: every parameter goes to the HomeContent parameter of the same name. The
    // SearchBarScrollConnection is passed where HomeContent expects a NestedScrollConnection.
    HomeContent(
        innerPadding = innerPadding,
        searchBarScrollConnection = searchBarScrollConnection,
        uiState = uiState,
        searchQuery = searchQuery,
        onSearchQueryChanged = onSearchQueryChanged,
        onClearSearch = onClearSearch,
        isSearchBarVisible = isSearchBarVisible,
        onNewContactNameChanged = onNewContactNameChanged,
        onNewContactCodeChanged = onNewContactCodeChanged,
        onClearInlineForm = onClearInlineForm,
        onSubmitInlineContact = onSubmitInlineContact,
        onContactClick = onContactClick,
        onDeleteContact = onDeleteContact,
        onTogglePin = onTogglePin,
        onToggleMute = onToggleMute,
        onStartCall = onStartCall,
        onCallUnavailable = onCallUnavailable,
        onEditCode = onEditCode,
        onToggleSelectionMode = onToggleSelectionMode,
        onToggleContactSelection = onToggleContactSelection,
        onEnterLongPressMode = onEnterLongPressMode,
        onLongPressToggleContact = onLongPressToggleContact,
        onShareClick = onShareClick,
        onRefreshCode = onRefreshCode,
        codeExpirationDate = codeExpirationDate
    )
}

/**
 * Bottom of the Home screen. In selection mode: "Mark as read" (every unread contact while none is
 * selected) and "Delete", which only opens the bulk delete dialog. Otherwise the navigation bar
 * with the add-contact button.
 */
@Composable
internal fun HomeScreenBottomBar(
    uiState: HomeUiState,
    onMarkSelectedAsRead: () -> Unit,
    onSettingsClick: () -> Unit,
    onAddContactClick: () -> Unit,
    showBulkDeleteDialog: MutableState<Boolean>,
) {
    // Selection mode swaps the whole bar; the navigation bar and the add button are not shown
    // while it is on.
    if (uiState.isSelectionMode) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a selection, the label reads "mark as read". Without one, it reads "mark all as
            // read". For example, hasSelection false and hasUnread true gives the "mark all"
            // label, enabled; both false leaves it disabled. The same onMarkSelectedAsRead
            // callback runs in both cases.
            GlassPillButton(
                title = stringResource(
                    if (uiState.hasSelection) R.string.selection_mark_as_read else R.string.selection_mark_all_as_read
                ),
                onClick = onMarkSelectedAsRead,
                enabled = uiState.hasSelection || uiState.hasUnread
            )
            // Delete is enabled only with a selection and only raises the flag. The deletion
            // itself happens in HomeScreen's bulk delete dialog on confirm.
            GlassPillButton(
                title = stringResource(R.string.selection_delete),
                onClick = { showBulkDeleteDialog.value = true },
                enabled = uiState.hasSelection,
                contentColor = MaterialTheme.prvcColors.unverifiedShield
            )
        }
    } else {
        // Contacts is the active tab, so tapping it does nothing.
        BottomNavBar(
            onContactsClick = {},
            onSettingsClick = onSettingsClick,
            onAddContactClick = onAddContactClick,
            showAddButton = true,
            activeTab = NavTab.CONTACTS
        )
    }
}

/**
 * Bar over the top of the screen while contacts are selected by long press: close, the count, and
 * Pin, Mute and Delete for the selection.
 */
@Composable
internal fun LongPressActionBar(
    selectedCount: Int,
    onExitLongPressMode: () -> Unit,
    onPinSelectedContacts: () -> Unit,
    onMuteSelectedContacts: () -> Unit,
    onDeleteSelected: () -> Unit,
) {
    val colors = MaterialTheme.prvcColors
    // background comes before windowInsetsPadding, so the card color also fills the area behind
    // the status bar while the content sits below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .testTag("long_press_bar"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onExitLongPressMode) {
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = stringResource(R.string.longpress_close),
                tint = colors.textPrimary
            )
        }
        // The count takes the leftover width, which pushes the three actions to the right edge.
        Text(
            text = selectedCount.toString(),
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        LongPressAction(R.drawable.ic_pin, stringResource(R.string.longpress_pin), colors.textPrimary, onPinSelectedContacts)
        LongPressAction(R.drawable.ic_volume_cross, stringResource(R.string.longpress_mute), colors.textPrimary, onMuteSelectedContacts)
        // Delete is tinted with unverifiedShield, the same color as the delete dialogs' icons. It
        // only calls onDeleteSelected; what that opens is decided by the caller.
        LongPressAction(R.drawable.ic_trash, stringResource(R.string.longpress_delete), colors.unverifiedShield, onDeleteSelected)
    }
}

/**
 * Icon-only action button; the label is used solely as the icon's content description.
 */
@Composable
private fun LongPressAction(iconResId: Int, label: String, tint: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            painter = painterResource(iconResId),
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = tint
        )
    }
}

/**
 * Orange strip shown while contact discovery keeps failing (NetworkHealthProvider); hidden while
 * it is healthy.
 */
@Composable
internal fun DiscoveryHealthBanner(isHealthy: Boolean) {
    // Visible only while isHealthy is false, expanding and shrinking vertically so the content
    // below slides rather than jumps.
    AnimatedVisibility(
        visible = !isHealthy,
        enter = expandVertically(),
        exit = shrinkVertically()
    ) {
        Text(
            text = stringResource(R.string.discovery_health_degraded),
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.prvcColors.warningOrange)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Search field filtering the list by alias, with a clear button once something is typed.
 */
@Composable
internal fun HomeSearchBar(
    searchQuery: String,
    onSearchQueryChanged: (String) -> Unit,
    onClearSearch: () -> Unit,
) {
    val colors = MaterialTheme.prvcColors
    // Modifier order matters: the outer padding spaces the bar from the screen, clip and
    // background shape the pill, the inner padding insets the icon and text, and height fixes the
    // pill at 44dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(colors.card)
            .padding(start = 14.dp, end = 4.dp)
            .height(44.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.textSecondary
        )
        Spacer(modifier = Modifier.size(8.dp))
        // BasicTextField draws no hint of its own; the decorationBox adds it. Every keystroke goes
        // straight to onSearchQueryChanged, and the field shows whatever searchQuery comes back.
        BasicTextField(
            value = searchQuery,
            onValueChange = onSearchQueryChanged,
            modifier = Modifier
                .weight(1f)
                .testTag("home_search"),
            singleLine = true,
            textStyle = TextStyle(color = colors.textPrimary, fontSize = 16.sp),
            cursorBrush = SolidColor(colors.textPrimary),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The hint is drawn only while the query is empty and under innerTextField, so
                    // the cursor appears over it.
                    if (searchQuery.isEmpty()) {
                        Text(
                            text = stringResource(R.string.search_alias),
                            color = colors.textSecondary,
                            fontSize = 16.sp
                        )
                    }
                    innerTextField()
                }
            }
        )
        // The clear button appears once there is text and calls onClearSearch rather than
        // onSearchQueryChanged("").
        if (searchQuery.isNotEmpty()) {
            IconButton(onClick = onClearSearch) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.search_clear),
                    modifier = Modifier.size(20.dp),
                    tint = colors.textSecondary
                )
            }
        }
    }
}

@Composable
internal fun LoadingState() {
    // Top padding places the spinner below the header instead of centering it on the whole screen.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 48.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(color = MaterialTheme.prvcColors.textPrimary)
    }
}

/**
 * Shown when a search matches no contact; the button clears the search.
 */
@Composable
internal fun SearchEmptyState(onClearSearch: () -> Unit) {
    val colors = MaterialTheme.prvcColors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = stringResource(R.string.search_no_results_title),
            color = colors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = stringResource(R.string.search_no_results_subtitle),
            color = colors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        // Same onClearSearch as the search bar's clear button, so both ways of clearing go through
        // one view model method.
        GlassPillButton(
            title = stringResource(R.string.search_clear),
            onClick = onClearSearch,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}

/**
 * The contact list. Swiping a row to the end toggles its pin; swiping it to the start asks whether
 * to delete the contact. The row springs back either way. Swiping is off during a selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContactsList(
    contacts: List<ContactWithLastMessage>,
    onContactClick: (String) -> Unit,
    onDeleteContact: (String) -> Unit,
    onTogglePin: (String) -> Unit,
    onToggleMute: (String) -> Unit,
    onStartCall: (String, Boolean) -> Unit,
    onCallUnavailable: () -> Unit,
    onEditCode: (String) -> Unit,
    isSelectionMode: Boolean,
    isLongPressMode: Boolean,
    selectedContactIds: Set<String>,
    onToggleContactSelection: (String) -> Unit,
    onEnterLongPressMode: (String) -> Unit,
    onLongPressToggleContact: (String) -> Unit,
) {
    // Only one contact can wait for delete confirmation at a time, whether it came from a swipe or
    // the row's own delete. The value is remembered here, so it is lost if the list leaves
    // composition, for example while loading shows.
    var pendingDeleteId by remember { mutableStateOf<String?>(null) }
    // Needed because reset() suspends and onDismiss is not a coroutine.
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.prvcColors

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("contacts_list"),
        contentPadding = PaddingValues(vertical = 8.dp)
    ) {
        // Keying by contact id keeps each row's swipe state with its contact when the list
        // reorders, for example after a pin moves a contact up.
        items(contacts, key = { it.contact.id }) { contactWithMessage ->
            val contact = contactWithMessage.contact
            val contactId = contact.id
            val dismissState = rememberSwipeToDismissBoxState()
            SwipeToDismissBox(
                state = dismissState,
                backgroundContent = {
                    // The rows are glass, so the action is drawn only while a swipe is under way.
                    val direction = dismissState.dismissDirection
                    if (direction == SwipeToDismissBoxValue.Settled) return@SwipeToDismissBox
                    val toStart = direction == SwipeToDismissBoxValue.EndToStart
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .background(if (toStart) colors.errorBannerRed else colors.accentBlue)
                            .padding(horizontal = 24.dp),
                        horizontalArrangement = if (toStart) Arrangement.End else Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The trash icon shows when swiping toward the start, and the pin icon
                        // shows when swiping toward the end, matching the background color chosen
                        // above.
                        Icon(
                            painter = painterResource(if (toStart) R.drawable.ic_trash else R.drawable.ic_pin),
                            contentDescription = null,
                            tint = Color.White
                        )
                    }
                },
                gesturesEnabled = !isSelectionMode && !isLongPressMode,
                onDismiss = { direction ->
                    when (direction) {
                        // A swipe to the end toggles the pin at once without confirmation, while a
                        // swipe to the start only records pendingDeleteId for the dialog. After
                        // either, the row is reset, so it never stays dismissed.
                        SwipeToDismissBoxValue.StartToEnd -> onTogglePin(contactId)
                        SwipeToDismissBoxValue.EndToStart -> pendingDeleteId = contactId
                        SwipeToDismissBoxValue.Settled -> Unit
                    }
                    scope.launch { dismissState.reset() }
                },
            ) {
                // SwipeableContactRowContent is called with the arguments, and what it returns is
                // then invoked with the SwipeToDismissBox content's RowScope receiver. Each
                // callback closes over this row's contactId.
                SwipeableContactRowContent(
                    contact = contact,
                    dismissState = dismissState,
                    contactWithMessage = contactWithMessage,
                    onClick = { onContactClick(contactId) },
                    onStartCall = onStartCall,
                    onTogglePin = { onTogglePin(contactId) },
                    onToggleMute = { onToggleMute(contactId) },
                    onDelete = { pendingDeleteId = contactId },
                    onCallUnavailable = onCallUnavailable,
                    onEditCode = { onEditCode(contactId) },
                    isSelectionMode = isSelectionMode,
                    isLongPressMode = isLongPressMode,
                    isSelected = contactId in selectedContactIds,
                    onSelectionToggle = { onToggleContactSelection(contactId) },
                    onLongPressEnter = { onEnterLongPressMode(contactId) },
                    onLongPressTap = { onLongPressToggleContact(contactId) },
                )(this)
            }
        }
    }

    // Confirm clears the pending id before deleting. Dismiss only clears it; the row was already
    // reset, so nothing else needs undoing.
    pendingDeleteId?.let { contactId ->
        ConfirmationDialog(
            message = stringResource(R.string.contact_details_delete_title) + "\n" +
                stringResource(R.string.contact_details_delete_message),
            confirmTitle = stringResource(R.string.delete),
            icon = painterResource(R.drawable.ic_trash),
            iconTint = colors.unverifiedShield,
            onConfirm = {
                pendingDeleteId = null
                onDeleteContact(contactId)
            },
            onDismiss = { pendingDeleteId = null }
        )
    }
}
