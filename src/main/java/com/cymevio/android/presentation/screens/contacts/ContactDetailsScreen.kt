/*
 * Shows one contact from ContactDetailsViewModel in one of three states: the details page when a
 * contact is loaded, a spinner while it loads, or a not-found page with a way back. Actions on the
 * page call view-model handlers. Dialogs and the edit sheet appear whenever uiState carries their
 * flags or sheet data, and their buttons go back to the view model. Messages reach the user two
 * ways: snackbarEvents shows each emitted text, and an error raised while a contact is shown is
 * moved into the snackbar and then cleared. When isDeleted turns true, the screen leaves through
 * onNavigateBack.
 */
package com.cymevio.android.presentation.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.R
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.TrustDisplayState
import com.cymevio.android.presentation.components.ConfirmationDialog
import com.cymevio.android.presentation.components.ContactAvatar
import com.cymevio.android.presentation.components.GlassCircleButton
import com.cymevio.android.presentation.components.GlassPillButton
import com.cymevio.android.presentation.components.PRVCBackground
import com.cymevio.android.presentation.components.PRVCDivider
import com.cymevio.android.presentation.components.glassCard
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.util.InstanceCode

/**
 * Contact details for the contact named by the "contactId" route argument: name (editable), chat
 * and call shortcuts, message count and public key, trust switch, "Verify again" (opens the Edit
 * Contact sheet in re-verify mode), and delete or block. Once the contact is deleted the screen
 * leaves through [onNavigateBack]. [onStartCall] takes the contact id and whether the call is a
 * video call.
 */
@Composable
fun ContactDetailsScreen(
    onNavigateBack: () -> Unit,
    onNavigateToChat: (String) -> Unit,
    onStartCall: (contactId: String, isVideo: Boolean) -> Unit,
    viewModel: ContactDetailsViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val colors = MaterialTheme.prvcColors

    // Keyed on isDeleted, so navigation fires once when the flag turns true, not on every
    // recomposition.
    LaunchedEffect(uiState.isDeleted) {
        if (uiState.isDeleted) onNavigateBack()
    }
    // One collector runs for the view model while this screen stays in composition. showSnackbar
    // suspends, so the next text is not read until the current snackbar is dismissed.
    LaunchedEffect(viewModel) {
        viewModel.snackbarEvents.collect { snackbarHostState.showSnackbar(it) }
    }
    // Errors about a loaded contact go to the snackbar; without a contact the error is the page.
    LaunchedEffect(uiState.error, uiState.contact != null) {
        // Keyed on the error and on whether a contact exists. Loading a contact while an error is
        // set re-runs the effect and moves that error to the snackbar.
        val error = uiState.error ?: return@LaunchedEffect
        // The error must stay set here, because the not-found branch below is only chosen over the
        // spinner while error is non-null or the contact is deleted.
        if (uiState.contact == null) return@LaunchedEffect
        snackbarHostState.showSnackbar(error)
        // Clearing turns error back to null, so the same text raised again later changes the key
        // and shows again.
        viewModel.clearError()
    }

    PRVCBackground {
        Scaffold(
            topBar = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 8.dp, top = 8.dp, end = 52.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The row's 52.dp end padding equals the 8.dp start plus this 44.dp button, so
                    // the weighted title is centred on the screen rather than in the space beside
                    // the button.
                    GlassCircleButton(
                        painter = painterResource(R.drawable.ic_sf_chevron_left),
                        contentDescription = stringResource(R.string.contact_details_navigate_back),
                        onClick = onNavigateBack,
                        circleSize = 44.dp,
                        iconSize = 20.dp
                    )
                    Text(
                        text = stringResource(R.string.contact_details_title),
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = Color.Transparent
        ) { padding ->
            val contact = uiState.contact
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // Branches are tried in order, so a loaded contact wins even while loading or with
                // an error set. With no contact, a spinner shows while loading, and also before
                // the first result while error is null and the contact is not deleted. The
                // not-found page shows only once error is set or isDeleted is true.
                when {
                    // The chat and call shortcuts capture this contact's id. Call and video differ
                    // only in the isVideo flag.
                    contact != null -> ContactDetailsContent(
                        contact = contact,
                        uiState = uiState,
                        onEditAlias = viewModel::onEditAlias,
                        onChat = { onNavigateToChat(contact.id) },
                        onCall = { onStartCall(contact.id, false) },
                        onVideo = { onStartCall(contact.id, true) },
                        onToggleTrust = viewModel::onToggleTrust,
                        onReVerify = viewModel::onReVerifyContact,
                        onDelete = viewModel::onDeleteContact,
                        onBlock = viewModel::onBlockContact
                    )
                    uiState.isLoading || (uiState.error == null && !uiState.isDeleted) ->
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = colors.textPrimary
                        )
                    else -> Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.contact_details_not_found),
                            color = colors.textPrimary,
                            fontSize = 18.sp
                        )
                        // When isDeleted is true and there is no contact, this page is what shows
                        // until the isDeleted effect above has navigated away.
                        GlassPillButton(
                            title = stringResource(R.string.contact_details_go_back),
                            onClick = onNavigateBack
                        )
                    }
                }
            }
        }
    }

    // The alias text lives in uiState.editedAlias, and each keystroke goes to onAliasChanged. Save
    // is disabled while isSavingAlias is true, so this button cannot send it twice.
    if (uiState.isEditingAlias) {
        AlertDialog(
            onDismissRequest = viewModel::onDismissEditAliasDialog,
            title = { Text(stringResource(R.string.contact_details_edit_alias)) },
            text = {
                OutlinedTextField(
                    value = uiState.editedAlias,
                    onValueChange = viewModel::onAliasChanged,
                    modifier = Modifier.testTag("contact_details_alias_field"),
                    label = { Text(stringResource(R.string.contact_details_alias)) },
                    placeholder = { Text(stringResource(R.string.contact_details_alias_placeholder)) },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = viewModel::onSaveAlias, enabled = !uiState.isSavingAlias) {
                    Text(stringResource(R.string.save), color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::onDismissEditAliasDialog) {
                    Text(stringResource(R.string.cancel), color = colors.textSecondary)
                }
            }
        )
    }

    // The message is two resources joined by a line break, a title line over the body. The block
    // dialog below is built the same way.
    if (uiState.showDeleteConfirmation) {
        ConfirmationDialog(
            message = stringResource(R.string.contact_details_delete_title) + "\n" +
                stringResource(R.string.contact_details_delete_message),
            confirmTitle = stringResource(R.string.delete),
            icon = painterResource(R.drawable.ic_sf_trash_fill),
            iconTint = colors.unverifiedShield,
            onConfirm = viewModel::onConfirmDelete,
            onDismiss = viewModel::onDismissDeleteConfirmation
        )
    }

    if (uiState.showBlockConfirmation) {
        ConfirmationDialog(
            message = stringResource(R.string.contact_details_block_title) + "\n" +
                stringResource(R.string.contact_details_block_message),
            confirmTitle = stringResource(R.string.contact_details_block),
            icon = painterResource(R.drawable.ic_sf_exclamationmark_shield_fill),
            iconTint = colors.unverifiedShield,
            onConfirm = viewModel::onConfirmBlock,
            onDismiss = viewModel::onDismissBlockConfirmation
        )
    }

    // key on contactId ties the sheet's remembered state to that id. A sheet for a different
    // contact starts fresh from its initial values, while the same id keeps any state the sheet
    // holds even when other sheet fields change.
    uiState.editCodeSheet?.let { sheet ->
        key(sheet.contactId) {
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

@Composable
private fun ContactDetailsContent(
    contact: Contact,
    uiState: ContactDetailsUiState,
    onEditAlias: () -> Unit,
    onChat: () -> Unit,
    onCall: () -> Unit,
    onVideo: () -> Unit,
    onToggleTrust: () -> Unit,
    onReVerify: () -> Unit,
    onDelete: () -> Unit,
    onBlock: () -> Unit,
) {
    val colors = MaterialTheme.prvcColors
    // The page scrolls as a whole, so every section below stays reachable on small screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        ContactAvatar(contact.displayName, size = 88)
        Text(
            text = contact.displayName,
            modifier = Modifier.testTag("contact_details_name"),
            color = colors.textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        // contact.connected switches both the online or offline text and its colour.
        Text(
            text = stringResource(
                if (contact.connected) R.string.contact_details_online else R.string.contact_details_offline
            ),
            color = if (contact.connected) colors.onlineGreen else colors.textSecondary,
            fontSize = 14.sp
        )
        GlassPillButton(title = stringResource(R.string.contact_details_edit_alias), onClick = onEditAlias)

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            GlassPillButton(title = stringResource(R.string.contact_details_chat), onClick = onChat)
            GlassPillButton(title = stringResource(R.string.contact_details_call), onClick = onCall)
            GlassPillButton(title = stringResource(R.string.contact_details_video), onClick = onVideo)
        }

        SectionTitle(stringResource(R.string.contact_details_info))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .glassCard(alpha = 0.10f)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The count is formatted into a resource string with messageCount as its argument.
            DetailRow(
                stringResource(R.string.contact_details_messages),
                stringResource(R.string.contact_details_message_count, uiState.messageCount)
            )
            // A null or empty code skips the row together with its leading divider, so dividers
            // only ever sit between rows. The code is shown through InstanceCode.masked, not as
            // the raw value.
            contact.code?.takeIf { it.isNotEmpty() }?.let { code ->
                PRVCDivider()
                DetailRow(stringResource(R.string.connect_code_label), InstanceCode.masked(code), monospaced = true)
            }
            PRVCDivider()
            // The public key shown comes already shortened from uiState.truncatedPublicKey, not
            // from the contact.
            DetailRow(stringResource(R.string.contact_details_public_key), uiState.truncatedPublicKey, monospaced = true)
        }

        SectionTitle(stringResource(R.string.contact_details_security))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .glassCard(alpha = 0.10f)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.contact_details_trusted),
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = stringResource(
                            if (contact.trusted) R.string.contact_details_trusted_description
                            else R.string.contact_details_not_trusted_description
                        ),
                        color = colors.textSecondary,
                        fontSize = 13.sp
                    )
                }
                // The switch ignores the new value and calls onToggleTrust. It shows
                // contact.trusted and moves only when the stored contact changes; the description
                // above follows the same flag.
                Switch(
                    checked = contact.trusted,
                    onCheckedChange = { onToggleTrust() },
                    modifier = Modifier.testTag("contact_details_trust")
                )
            }
            // The warning row appears only for TrustDisplayState.FAILED; every other state shows
            // nothing here.
            if (contact.trustDisplayState == TrustDisplayState.FAILED) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(R.drawable.ic_warning_unverified),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.validationError
                    )
                    Text(
                        text = stringResource(R.string.contact_validation_error_subtitle),
                        modifier = Modifier.padding(start = 8.dp),
                        color = colors.validationError,
                        fontSize = 13.sp
                    )
                }
            }
            PRVCDivider()
            // This only calls onReVerifyContact. The Edit Contact sheet opens once uiState carries
            // editCodeSheet.
            GlassPillButton(title = stringResource(R.string.contact_details_re_verify), onClick = onReVerify)
        }

        SectionTitle(stringResource(R.string.contact_details_danger_zone))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // While a delete runs, a status text replaces both danger buttons, so neither delete
            // nor block can be tapped again until isDeleting clears.
            if (uiState.isDeleting) {
                Text(text = stringResource(R.string.contact_details_deleting), color = colors.textSecondary)
            } else {
                GlassPillButton(
                    title = stringResource(R.string.delete_contact),
                    onClick = onDelete,
                    contentColor = colors.unverifiedShield
                )
                GlassPillButton(
                    title = stringResource(R.string.contact_details_block),
                    onClick = onBlock,
                    contentColor = colors.unverifiedShield
                )
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Kotlin's uppercase uses the invariant root locale, so titles are capitalised the same way
    // whatever the device language.
    Text(
        text = text.uppercase(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        color = MaterialTheme.prvcColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}

@Composable
private fun DetailRow(label: String, value: String, monospaced: Boolean = false) {
    // The label takes its natural width and the weighted value fills the rest, aligned to the end.
    // A long value wraps within its own space instead of pushing the label aside.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            color = MaterialTheme.prvcColors.textSecondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
        // monospaced selects the monospace family for codes and keys. Otherwise fontFamily is null
        // and the text keeps the inherited family.
        Text(
            text = value,
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            color = MaterialTheme.prvcColors.textPrimary,
            fontSize = 14.sp,
            fontFamily = if (monospaced) FontFamily.Monospace else null,
            textAlign = TextAlign.End
        )
    }
}
