/*
 * Builds the body of the panic PIN dialog inside a Box. It is a transparent Scaffold with a
 * centered title and a Cancel pill that calls onDismiss. The PIN entry area is delegated to
 * SetPanicPinDialogBody. All the dialog's MutableState holders are owned by the caller and passed
 * through unchanged, so the caller and the entry body read and write the same values: the new PIN,
 * the confirmation PIN, the error flags and the validating flag.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.cymevio.android.presentation.components.GlassPillButton

import kotlinx.coroutines.CoroutineScope

/**
 * The opt-in is needed because CenterAlignedTopAppBar and its TopAppBarDefaults colours are
 * experimental Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BoxScope.PanicPinDialogBody(onDismiss: () -> Unit, keyboardController: SoftwareKeyboardController?, currentInput: String, filterInput: (String) -> String, onConfirm: (String) -> Unit, scope: CoroutineScope, validatePin: suspend (String) -> String?, focusRequester: FocusRequester, isSaving: Boolean, showConfirm: MutableState<Boolean>, showError: MutableState<Boolean>, errorMessage: MutableState<String>, pinLength: Int, confirmPin: MutableState<String>, newPin: MutableState<String>, isValidating: MutableState<Boolean>) {
    // The Scaffold and the top bar both use transparent containers so that whatever the enclosing
    // Box draws behind the dialog shows through. The content receives the Scaffold's innerPadding,
    // which keeps the entry area clear of the top bar.
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Set Panic PIN") },
                navigationIcon = { GlassPillButton("Cancel", onDismiss, Modifier.padding(start = 8.dp)) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color.Transparent,
                ),
            )
        },
        content = { innerPadding ->
            SetPanicPinDialogBody(keyboardController, currentInput, filterInput, onConfirm, scope, validatePin, focusRequester, isSaving, showConfirm, showError, errorMessage, pinLength, confirmPin, newPin, isValidating)(innerPadding)
        },
    )
}
