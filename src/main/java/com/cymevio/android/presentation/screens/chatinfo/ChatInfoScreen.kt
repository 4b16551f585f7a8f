/*
 * Renders the per-contact info screen and its cards from one ChatInfoViewModel. The screen
 * collects uiState as a Compose State and hands it, the view model and the context to
 * ChatInfoScreenContent. The flags in uiState.confirmDialog decide which of three confirmation
 * dialogs sit over the page. One-shot work arrives two ways: the events flow reports a deleted
 * contact, and a change in snackbarVersion re-shows the copied-code message. The cards take plain
 * values and callbacks, so every change goes back through the caller; of the cards, only
 * ChatSettingsCard keeps state of its own, the fingerprint expansion flag.
 */
package com.cymevio.android.presentation.screens.chatinfo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.cymevio.android.R
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.ExpirationOption
import com.cymevio.android.presentation.components.ConfirmationDialog
import com.cymevio.android.presentation.components.EncryptionInfoSection
import com.cymevio.android.presentation.components.GlassTextField
import com.cymevio.android.presentation.components.PRVCBackground
import com.cymevio.android.presentation.components.glassCard
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Per-contact settings: alias, mute, pin, disappearing messages, trust, shared media and the
 * destructive actions, each confirmed by a dialog. [onContactDeleted] runs once the contact is
 * gone. The contact comes from the `contactId` navigation argument that [ChatInfoViewModel] reads.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatInfoScreen(
    onBack: () -> Unit,
    onContactDeleted: () -> Unit,
    viewModel: ChatInfoViewModel = hiltViewModel(),
) {
    // This is a State rather than a delegated value because the State object itself is passed down
    // to ChatInfoScreenContent. Every read here goes through .value, so it follows the latest
    // emission.
    val uiState = viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val colors = MaterialTheme.prvcColors

    // Keyed on the view model, so the collector starts once and lives while this composable stays
    // in composition with the same view model. ContactDeleted is the only event handled, and it
    // hands control to the caller's onContactDeleted.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                ChatInfoEvent.ContactDeleted -> onContactDeleted()
            }
        }
    }
    // The key is a version counter rather than the message, so the same text can be shown again
    // after a bump. When the version changes, the running effect is cancelled and a new one reads
    // codeCopiedMessage; a null message shows nothing.
    LaunchedEffect(uiState.value.snackbarVersion) {
        uiState.value.codeCopiedMessage?.let { snackbarHostState.showSnackbar(it) }
    }

    PRVCBackground {
        // The Scaffold is transparent so PRVCBackground shows through it. The title stays empty
        // until the contact has loaded.
        Scaffold(
            containerColor = Color.Transparent,
            snackbarHost = { SnackbarHost(snackbarHostState) },
            topBar = {
                TopAppBar(
                    title = { Text(uiState.value.contact?.displayName ?: "", color = colors.textPrimary) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(R.string.chat_back),
                                tint = colors.textPrimary,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            },
        ) { innerPadding ->
            ChatInfoScreenContent(
                contact = uiState.value.contact,
                viewModel = viewModel,
                innerPadding = innerPadding,
                uiState = uiState,
                context = context,
            )
        }
    }

    // The three flags are checked independently, so each true flag adds its own dialog over the
    // page. A dialog stays up as long as its flag is true; confirm and dismiss only call the view
    // model, and the dialog closes when the view model clears that flag.
    val confirm = uiState.value.confirmDialog
    if (confirm.showClearHistoryConfirm) {
        ConfirmationDialog(
            message = "Delete all messages with this contact?",
            confirmTitle = "Clear history",
            icon = painterResource(R.drawable.ic_trash),
            iconTint = colors.errorBannerRed,
            onConfirm = viewModel::clearHistory,
            onDismiss = viewModel::dismissClearHistoryConfirm,
        )
    }
    if (confirm.showDeleteSharedFilesConfirm) {
        ConfirmationDialog(
            message = "Delete all files shared with this contact?",
            confirmTitle = "Delete files",
            icon = painterResource(R.drawable.ic_trash),
            iconTint = colors.errorBannerRed,
            onConfirm = viewModel::deleteSharedFiles,
            onDismiss = viewModel::dismissDeleteSharedFilesConfirm,
        )
    }
    if (confirm.showDeleteConfirm) {
        ConfirmationDialog(
            message = "Delete this contact and the whole conversation?",
            confirmTitle = "Delete",
            icon = painterResource(R.drawable.ic_trash),
            iconTint = colors.errorBannerRed,
            onConfirm = viewModel::deleteContact,
            onDismiss = viewModel::dismissDeleteConfirm,
        )
    }
}

/** Name, code and the alias editor of the contact. */
@Composable
internal fun ContactHeaderCard(
    contact: Contact,
    isEditing: Boolean,
    editText: String,
    onStartEdit: () -> Unit,
    onTextChange: (String) -> Unit,
    onSave: () -> Unit,
    onEdit: () -> Unit,
) {
    val colors = MaterialTheme.prvcColors
    // The caller owns the edit text: the field shows editText and reports each keystroke through
    // onTextChange. Save passes nothing, so the caller must read its own copy when onSave runs.
    Column(
        modifier = Modifier.fillMaxWidth().glassCard().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(contact.displayName, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // The code line is left out when the contact has no code.
        contact.code?.let { Text(it, color = colors.textSecondary, fontSize = 14.sp) }
        // isEditing switches between the field with Save and Cancel and a single Edit alias
        // button. onStartEdit is the only way into the editor from this card.
        if (isEditing) {
            GlassTextField(
                value = editText,
                onValueChange = onTextChange,
                placeholder = "Alias",
                modifier = Modifier.testTag("alias_field"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onSave) { Text("Save", color = colors.accentBlue) }
                // onEdit leaves the editor without saving.
                TextButton(onClick = onEdit) { Text(stringResource(R.string.cancel), color = colors.textSecondary) }
            }
        } else {
            TextButton(onClick = onStartEdit) { Text("Edit alias", color = colors.accentBlue) }
        }
    }
}

/** Mute, pin, disappearing messages and trust for this contact. */
@Composable
internal fun ChatSettingsCard(
    contact: Contact,
    onToggleMuteAlerts: () -> Unit,
    onTogglePinToTop: () -> Unit,
    onExpirationSelected: (ExpirationMode?, Double?) -> Unit,
    onToggleTrust: () -> Unit,
) {
    val colors = MaterialTheme.prvcColors
    // This uses plain remember, not rememberSaveable, so the fingerprint collapses again after a
    // configuration change or when the card leaves composition.
    var isFingerprintExpanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().glassCard().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SettingsSwitchRow("Mute alerts", contact.isMuted, onToggleMuteAlerts)
        SettingsSwitchRow("Pin to top", contact.isPinned, onTogglePinToTop)
        Text("Disappearing messages", color = colors.textPrimary, fontSize = 15.sp)
        // The option the contact holds; none while it follows the global default (no mode).
        val held = contact.expirationMode?.let {
            // A mode with no stored duration is looked up with 0.0 seconds. With no mode at all
            // the lookup is skipped, held stays null and no chip is selected.
            ExpirationOption.forModeAndDuration(it, contact.expirationDurationSeconds ?: 0.0)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Every option gets a chip, and selection compares each option with held using ==, so
            // it follows ExpirationOption's own equality.
            ExpirationOption.allOptions.forEach { option ->
                // Custom has no duration of its own here: it keeps the contact's.
                val seconds = when (option.mode) {
                    // A timed option sends its own fixed duration. If the contact holds a custom
                    // 90 seconds, tapping Custom sends (CUSTOM, 90.0). Any mode other than TIMED
                    // or CUSTOM sends a null duration.
                    ExpirationMode.TIMED -> option.durationSeconds
                    ExpirationMode.CUSTOM -> contact.expirationDurationSeconds
                    else -> null
                }
                // The chip does not change selection itself; it only reports the choice. The
                // highlight moves once the caller's contact carries the new mode and duration.
                FilterChip(
                    selected = option == held,
                    onClick = { onExpirationSelected(option.mode, seconds) },
                    label = { Text(option.label, fontSize = 12.sp) },
                )
            }
        }
        // The fingerprint shown is the contact's public key, and the relay-key hint only reflects
        // whether relayKey is non-null.
        EncryptionInfoSection(
            fingerprint = contact.publicKey,
            isFingerprintExpanded = isFingerprintExpanded,
            onToggleFingerprint = { isFingerprintExpanded = !isFingerprintExpanded },
            isTrusted = contact.trusted,
            onToggleTrust = onToggleTrust,
            hasRelayKey = contact.relayKey != null,
            trustDisplayState = contact.trustDisplayState,
        )
    }
}

/**
 * Tapping the row and tapping the switch both call onToggle with no argument, so the new value is
 * never passed on. checked only shows the value the caller holds, and the switch moves once that
 * value changes.
 */
@Composable
private fun SettingsSwitchRow(title: String, checked: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(title, color = MaterialTheme.prvcColors.textPrimary, fontSize = 15.sp)
        Switch(checked = checked, onCheckedChange = { onToggle() })
    }
}

/** Clear shared files, clear messages and delete the conversation, each behind a dialog. */
@Composable
internal fun DestructiveActionsCard(
    onDeleteAllSharedFiles: () -> Unit,
    onClearMessages: () -> Unit,
    onDeleteConversation: () -> Unit,
) {
    // Each label runs its callback straight away and the card draws no dialog of its own, so any
    // confirmation comes from what the callback does. The list order sets the on-screen order, top
    // to bottom.
    val red = MaterialTheme.prvcColors.errorBannerRed
    Column(modifier = Modifier.fillMaxWidth().glassCard(cornerRadius = 20.dp).padding(vertical = 4.dp)) {
        listOf(
            "Delete all shared files" to onDeleteAllSharedFiles,
            "Clear messages" to onClearMessages,
            "Delete conversation" to onDeleteConversation,
        ).forEach { (label, action) ->
            Text(
                text = label,
                color = red,
                fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth().clickable(onClick = action).padding(16.dp),
            )
        }
    }
}
