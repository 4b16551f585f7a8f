/*
 * Shows the three-step passcode change screen and forwards every keystroke and keypad tap to
 * PasscodeChangeViewModel, which owns the input, the current step, the error and the loading flag.
 * Keys reach the view model by two routes: a hidden BasicTextField fed by the soft keyboard calls
 * onInputChanged with the whole new value, and the on-screen keypad calls onDigitClick or
 * onDeleteClick. Both routes read back only from uiState.input, so the dots, the error text and
 * the prompt always show what the view model last published. Once isPasscodeChanged turns true,
 * the effect calls onDoneClick and leaves navigation to the caller.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.presentation.components.PasscodeIndicator
import com.cymevio.android.presentation.components.glassCard
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Change passcode in three steps: the current passcode, the new one, and the new one again.
 * [onDoneClick] runs once the change is saved.
 */
@Composable
fun PasscodeChangeScreen(
    onBackClick: () -> Unit,
    onDoneClick: () -> Unit,
    viewModel: PasscodeChangeViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates made while the screen is in the background arrive when it returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on the flag, so the effect restarts only when it changes. The if skips the first run
    // while the flag is still false.
    LaunchedEffect(uiState.isPasscodeChanged) {
        if (uiState.isPasscodeChanged) onDoneClick()
    }
    // Remembered so one FocusRequester survives recomposition; it is attached to the hidden field
    // below and requested from the indicator's click handler.
    val focusRequester = remember { FocusRequester() }
    // Can be null when no keyboard controller is available, which is why show() is called with ?.
    // below.
    val keyboardController = LocalSoftwareKeyboardController.current

    SettingsPage(title = "Change Passcode", onBackClick = onBackClick) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 32.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An exhaustive when used as an expression, so adding a step to PasscodeChangeStep
            // stops this from compiling until the new step has a prompt.
            Text(
                text = when (uiState.step) {
                    PasscodeChangeStep.VERIFY_CURRENT -> "Enter your current passcode"
                    PasscodeChangeStep.CREATE_NEW -> "Enter a new passcode"
                    PasscodeChangeStep.CONFIRM_NEW -> "Confirm the new passcode"
                },
                color = MaterialTheme.prvcColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            // As on the login screen: a hidden field takes letters and digits from the keyboard,
            // which tapping the dots raises; the keypad below enters digits.
            BasicTextField(
                value = uiState.input,
                onValueChange = viewModel::onInputChanged,
                modifier = Modifier.size(1.dp).alpha(0f).focusRequester(focusRequester),
                enabled = !uiState.isLoading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
                singleLine = true
            )
            // Focus must be requested before show(), so that the keyboard opens for the hidden
            // field rather than for nothing.
            Box(
                modifier = Modifier.clickable {
                    focusRequester.requestFocus()
                    keyboardController?.show()
                }
            ) {
                // Always six dots, one filled per character of the input, turning to the error
                // style whenever the state carries an error message.
                PasscodeIndicator(
                    length = 6,
                    filled = uiState.input.length,
                    isError = uiState.error != null
                )
            }
            Spacer(Modifier.height(12.dp))
            // The error text is composed on every step. With no error it renders as empty text
            // instead of leaving the composition.
            Text(
                text = uiState.error.orEmpty(),
                color = PRVCColors.ErrorBannerRed,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            // Disabled under the same isLoading condition as the hidden field, so neither route
            // can change the input while a check is running.
            PasscodeKeypad(
                enabled = !uiState.isLoading,
                onDigit = viewModel::onDigitClick,
                onDelete = viewModel::onDeleteClick
            )
        }
    }
}

/**
 * Each string is one row of keys. A space marks an empty cell that keeps 0 under 8, and '<' is the
 * delete key, so there are four rows of three cells.
 */
private val KEYPAD_ROWS = listOf("123", "456", "789", " 0<")

/** Digit keypad; '<' deletes the last digit. */
@Composable
private fun PasscodeKeypad(enabled: Boolean, onDigit: (Char) -> Unit, onDelete: () -> Unit) {
    // Rows are 14dp apart and keys 22dp apart. Every cell is the same 68dp circle, so the grid
    // lines up column by column.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        KEYPAD_ROWS.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                // The blank cell still takes up its 68dp so the bottom row keeps its shape. It
                // gets no glass background and its click is disabled.
                row.forEach { key ->
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(CircleShape)
                            .then(if (key == ' ') Modifier else Modifier.glassCard(cornerRadius = 34.dp))
                            .clickable(enabled = enabled && key != ' ') {
                                // Blank cells are never clickable, so only '<' or a digit from
                                // KEYPAD_ROWS can arrive here.
                                if (key == '<') onDelete() else onDigit(key)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The blank cell draws no label; '<' shows a backspace glyph instead of
                        // its own character.
                        if (key != ' ') {
                            Text(
                                text = if (key == '<') "⌫" else key.toString(),
                                color = MaterialTheme.prvcColors.textPrimary,
                                fontSize = 26.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
