/*
 * Shows a two-step panic PIN setup panel: a warning icon, title, description, a step label, an
 * optional error line, a dot indicator and a hidden text field that takes the keystrokes. All step
 * and error state lives in MutableState objects passed in by the caller, which the field's change
 * handler and a launched coroutine both write. Tapping the indicator focuses the hidden field and
 * opens the keyboard. A full-length first entry is validated in the supplied scope before the
 * confirm step opens, and a full-length second entry must equal the first before onConfirm
 * receives it.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cymevio.android.R
import com.cymevio.android.presentation.components.PasscodeIndicator
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.prvcColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content panel for [SetPanicPinDialog].
 */
@Suppress("ParameterCount")
internal class SetPanicPinDialogBody(
    private val keyboardController: SoftwareKeyboardController?,
    private val currentInput: String,
    private val filterInput: (String) -> String,
    private val onConfirm: (String) -> Unit,
    private val scope: CoroutineScope,
    private val validatePin: suspend (String) -> String?,
    private val focusRequester: FocusRequester,
    private val isSaving: Boolean,
    private val showConfirm: MutableState<Boolean>,
    private val showError: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val pinLength: Int,
    private val confirmPin: MutableState<String>,
    private val newPin: MutableState<String>,
    private val isValidating: MutableState<Boolean>,
) {
    /**
     * Reads showConfirm, showError, errorMessage and isValidating during composition, so writes to
     * them recompose the panel. The caller decides which entry currentInput reflects; the
     * indicator and the hidden field both show it.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // imePadding shrinks the box by the keyboard's height, so the centred column stays visible
        // while typing.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .imePadding(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // A null contentDescription leaves the icon out of accessibility services; the
                // tint colours it with the same red as the error text.
                Image(
                    painter = painterResource(R.drawable.ic_sf_exclamationmark_shield_fill),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    contentScale = ContentScale.Fit,
                    colorFilter =
                        ColorFilter.tint(
                            PRVCColors.ErrorBannerRed,
                        ),
                )

                Spacer(modifier = Modifier.height(24.dp))

                // Title
                Text(
                    text = "Set Up Panic PIN",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.prvcColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Description
                Text(
                    text =
                        "Create a special PIN that will erase all " +
                            "data when entered. Use this if you are " +
                            "forced to unlock your device.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.prvcColors.textSecondary,
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(24.dp))

                // Step label
                Text(
                    text =
                        if (showConfirm.value) {
                            "Confirm Panic PIN"
                        } else {
                            "Enter Panic PIN"
                        },
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.prvcColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )

                // Error message
                if (showError.value) {
                    // The spacer sits inside the condition, so the gap under the step label
                    // appears only when an error line is shown.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = errorMessage.value,
                        style = MaterialTheme.typography.bodySmall,
                        color = PRVCColors.ErrorBannerRed,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                // Passcode dots indicator
                val interactionSource = remember { MutableInteractionSource() }
                // Keyed on keyboardController, so the same lambda instance is reused across
                // recompositions until the controller changes.
                val onIndicatorTap: () -> Unit =
                    remember(keyboardController) {
                        {
                            // Focus goes to the hidden field through the requester attached to it
                            // below; showing the keyboard afterwards makes the keyboard type into
                            // that field.
                            focusRequester.requestFocus()
                            keyboardController?.show()
                        }
                    }
                // indication = null removes the ripple, so the visible dots act as the tap target
                // for reopening the keyboard without visual feedback.
                Box(
                    modifier =
                        Modifier.clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onIndicatorTap,
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Dot count follows the input length; with pinLength 6 and currentInput "12",
                    // two of six dots are filled. Errors turn the dots red.
                    PasscodeIndicator(
                        length = pinLength,
                        filled = currentInput.length,
                        isError = showError.value,
                    )
                }

                // Changing showConfirm drops the remembered lambdas and recreates the text field,
                // so the confirm step starts with a fresh field.
                key(showConfirm.value) {
                    // The MutableState objects are read when the lambda runs, not when it is
                    // remembered, so a reused lambda still sees the current step and entries.
                    val onValueChange: (String) -> Unit =
                        remember(filterInput, onConfirm, scope, validatePin) {
                            { newValue: String ->
                                showError.value = false
                                // Truncation caps pasted or fast input; with pinLength 4, a
                                // filtered "123456" becomes "1234", which completes the entry in
                                // one change.
                                val filtered = filterInput(newValue)
                                        .take(pinLength)
                                // The step flag decides whether the text becomes the confirmation
                                // or the first entry.
                                if (showConfirm.value) {
                                    confirmPin.value = filtered
                                    // Shorter confirmations are only stored; the comparison runs
                                    // only once the entry reaches full length.
                                    if (filtered.length == pinLength) {
                                        // filterInput has already uppercased both entries, so
                                        // they must match exactly.
                                        if (filtered.equals(
                                                newPin.value,
                                                ignoreCase = false,
                                            )
                                        ) {
                                            // The first entry is what gets confirmed. It matches
                                            // the second entry exactly.
                                            onConfirm(newPin.value)
                                        } else {
                                            // On a mismatch the panel stays on the confirm step
                                            // and newPin is kept, so only the second entry has to
                                            // be typed again.
                                            errorMessage.value =
                                                "PINs do not match"
                                            showError.value = true
                                            // Clearing the confirmation empties the indicator for
                                            // the retry.
                                            confirmPin.value = ""
                                        }
                                    }
                                } else {
                                    // Stored before the length check, so partial entries also
                                    // update the dots.
                                    newPin.value = filtered
                                    if (filtered.length == pinLength) {
                                        // Set before launching, so the text field, whose enabled
                                        // flag reads isValidating, stops taking input while
                                        // validation runs.
                                        isValidating.value = true
                                        // Runs in the caller's scope, so the suspend validation
                                        // does not block composition or the input callback.
                                        scope.launch {
                                            PanicPinValidation(
                                                validatePin, filtered,
                                                isValidating,
                                                errorMessage,
                                                showError, newPin,
                                                showConfirm, confirmPin,
                                            )
                                        }
                                    }
                                }
                            }
                        }

                    // Done only hides the keyboard; submitting happens when the entry reaches
                    // pinLength.
                    val onDone: KeyboardActionScope.() -> Unit =
                        remember(keyboardController) {
                            { keyboardController?.hide() }
                        }

                    // At 1dp and alpha 0 the field is invisible but can still take focus and IME
                    // input; its value comes from currentInput, so the caller's state controls
                    // what it holds. It is disabled while saving or validating.
                    BasicTextField(
                        value = currentInput,
                        onValueChange = onValueChange,
                        modifier =
                            Modifier
                                .size(1.dp)
                                .alpha(0f)
                                .focusRequester(focusRequester),
                        enabled = !isSaving && !isValidating.value,
                        keyboardOptions =
                            KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                                autoCorrectEnabled = false,
                            ),
                        keyboardActions = KeyboardActions(onDone = onDone),
                        singleLine = true,
                    )
                }
            }
        }
    }
}

// Validates the first PIN entry; on success moves on to the confirmation step.
@Suppress("LongParameterList")
private suspend fun validateNewPin(
    validatePin: suspend (String) -> String,
    newInput: String,
    isValidating: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    showError: MutableState<Boolean>,
    newPin: MutableState<String>,
    showConfirm: MutableState<Boolean>,
    confirmPin: MutableState<String>,
) {
    // Per the check below, an empty result means the PIN passed and any other string is the
    // message to show.
    val error = validatePin(newInput)
    // Cleared before either branch, so the text field is enabled again whatever the outcome.
    isValidating.value = false
    if (error.isNotEmpty()) {
        errorMessage.value = error
        showError.value = true
        // A rejected PIN is cleared, so the first step restarts from empty dots with the error
        // shown.
        newPin.value = ""
    } else {
        // Switching the step flag also recreates the field through key(showConfirm.value); the
        // confirmation is cleared so that step starts empty.
        showConfirm.value = true
        confirmPin.value = ""
    }
}
