/*
 * Renders the security settings screen and its dialogs from the view model's UI state, read with
 * lifecycle awareness. One-shot flags in that state (login navigation, error, success message) are
 * handled by effects that act and then call the view model to clear the flag. Confirmation and PIN
 * dialogs appear only while their flag is set, and their buttons call straight back into the view
 * model. The panic PIN dialog keeps its own entry state and passes it, together with a coroutine
 * scope for the suspend check, to PanicPinDialogBody.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.R
import com.cymevio.android.presentation.components.ConfirmationDialog
import com.cymevio.android.presentation.components.PRVCBackground
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.prvcColors

@Composable
fun SecuritySettingsScreen(
    onBackClick: () -> Unit,
    onPasscodeChangeClick: () -> Unit,
    onLogoutClick: () -> Unit = {},
    viewModel: SecuritySettingsViewModel = hiltViewModel()
) {
    // The State holder is kept as well as the delegated value because SecuritySettingsContent
    // takes the State itself and reads the current value on its own.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val snackbarHostState = remember { SnackbarHostState() }
    
    // Navigate to login when the view model requests it
    LaunchedEffect(uiState.navigateToLogin) {
        if (uiState.navigateToLogin) {
            // The flag is cleared before the callback runs, so the effect, keyed on this flag,
            // sees false next time and does not navigate a second time.
            viewModel.onNavigatedToLogin()
            onLogoutClick()
        }
    }
    
    // Show error as snackbar
    LaunchedEffect(uiState.error) {
        // showSnackbar suspends until the snackbar goes away, so clearError runs only after that.
        // If a new error arrives first, the effect restarts with the new key and the old one is
        // never cleared separately.
        uiState.error?.let { error ->
            snackbarHostState.showSnackbar(error)
            viewModel.clearError()
        }
    }
    
    // Show success message as snackbar
    LaunchedEffect(uiState.successMessage) {
        // This works the same way as the error effect: the message is cleared only after its
        // snackbar is gone.
        uiState.successMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.clearSuccessMessage()
        }
    }
    
    // Outer container with background
    PRVCBackground {
        // The transparent container lets the PRVCBackground behind the Scaffold show through.
        Scaffold(
            topBar = { SecuritySettingsTopBar(onNavigateBack = onBackClick) },
            snackbarHost = { SecuritySettingsSnackbarHost(hostState = snackbarHostState) },
            containerColor = Color.Transparent
        ) { paddingValues ->
            SecuritySettingsContent(
                innerPadding = paddingValues,
                uiState = uiStateHolder,
                viewModel = viewModel,
                onNavigateToPasscodeChange = onPasscodeChangeClick
            )
        }
    }
    
    // Reset Passcode Confirmation Dialog
    if (uiState.showResetPasscodeConfirmation) {
        // The dialog stays composed as long as the flag is true, and both actions go to the view
        // model that holds that flag.
        ConfirmationDialog(
            message = "Reset your passcode?\nYou will need to set a new one.",
            confirmTitle = "Reset Passcode",
            icon = painterResource(R.drawable.ic_sf_key_fill),
            iconTint = PRVCColors.Unverified,
            onConfirm = viewModel::onConfirmResetPasscode,
            onDismiss = viewModel::onDismissResetPasscodeConfirmation
        )
    }
    
    // Remove Panic PIN Confirmation Dialog
    if (uiState.showRemovePinConfirmation) {
        ConfirmationDialog(
            message = "Remove Panic PIN?\nThis will disable the emergency wipe feature.",
            confirmTitle = "Remove",
            icon = painterResource(R.drawable.ic_sf_trash_fill),
            iconTint = PRVCColors.Unverified,
            onConfirm = viewModel::onConfirmRemovePanicPin,
            onDismiss = viewModel::onDismissRemovePinConfirmation
        )
    }
    
    // Set Panic PIN Dialog
    if (uiState.showPanicPinSetup) {
        // isSaving follows the screen's shared loading flag. validatePin is a suspend function
        // that the dialog runs in its own coroutine scope.
        SetPanicPinDialog(
            onConfirm = viewModel::onConfirmPanicPin,
            onDismiss = viewModel::onDismissPanicPinSetup,
            isSaving = uiState.isLoading,
            filterInput = viewModel::filterPanicPinInput,
            validatePin = viewModel::validatePinNotSameAsPasscode
        )
    }
}

/**
 * Settings row with title, icon, optional chevron and optional divider.
 */
@Composable
internal fun SecuritySettingsRow(
    label: String,
    icon: Int,
    iconTint: Color,
    labelColor: Color,
    onClick: () -> Unit,
    showChevron: Boolean,
    showDivider: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the 48dp row is clickable, so the divider below it is not part of the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The fixed 28dp box centers the 20dp icon, which keeps the labels of all rows aligned
            // at the same start position.
            Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(id = icon),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(iconTint)
                )
            }
            Spacer(modifier = Modifier.width(14.dp))
            // The weight takes the remaining width, which pushes the chevron to the end edge.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = labelColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal
            )
            if (showChevron) {
                Image(
                    painter = painterResource(id = R.drawable.ic_sf_chevron_right),
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(MaterialTheme.prvcColors.textSecondary)
                )
            }
        }
        if (showDivider) {
            // The divider is drawn under the row inside the same column, so it spans the full row
            // width.
            HorizontalDivider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
            )
        }
    }
}

/**
 * Full-screen dialog for entering and confirming a new panic PIN.
 */
@Composable
private fun SetPanicPinDialog(
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    isSaving: Boolean,
    filterInput: (String) -> String,
    validatePin: suspend (String) -> String?
) {
    // These remember calls have no keys, so all entry state starts fresh each time the dialog
    // enters composition.
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val showConfirm = remember { mutableStateOf(false) }
    val showError = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val isValidating = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // The single PIN field shows whichever value the current step edits: newPin first, then
    // confirmPin once showConfirm is true.
    val currentInput = if (showConfirm.value) confirmPin.value else newPin.value
    // The PIN length is fixed at 6 here and handed to the body rather than taken from the view
    // model.
    val pinLength = 6
    
    // Request focus for the PIN field whenever the entry step changes
    LaunchedEffect(showConfirm.value) {
        // requestFocus throws IllegalStateException if the requester is not yet attached to a
        // focusable node, for example on the first frame. Catching it keeps the effect from
        // crashing.
        try {
            focusRequester.requestFocus()
        } catch (e: IllegalStateException) {
            // Ignored if the focus target can't take focus yet
        }
    }
    
    // With the platform default width turned off, the dialog content can span the full screen
    // width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Background for the dialog content
        PRVCBackground {
            // The MutableState objects themselves are passed so the body can read and write the
            // step, error and input values. Because the arguments are positional, their order must
            // match PanicPinDialogBody's parameter list.
            PanicPinDialogBody(
                onDismiss, keyboardController, currentInput, filterInput, onConfirm, scope,
                validatePin, focusRequester, isSaving, showConfirm, showError, errorMessage,
                pinLength, confirmPin, newPin, isValidating
            )
        }
    }
}
