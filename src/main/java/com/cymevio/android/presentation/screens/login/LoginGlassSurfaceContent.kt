/*
 * Draws the login panel's content from a LoginUiState snapshot: a title picked from the lockout
 * and first-login flags, an invisible text field that holds the typed passcode, a tappable row of
 * PIN dots, and status messages. Keystrokes go from the hidden field to onPasscodeChange. The
 * field always shows uiState.passcode, so typed text appears only once the caller passes the new
 * passcode back in uiState. Tapping the dots moves focus to that field through the shared
 * focusRequester and raises the keyboard. The whole column slides sideways by shakeOffset.
 */
package com.cymevio.android.presentation.screens.login

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.cymevio.android.R
import com.cymevio.android.presentation.components.PasscodeIndicator
import com.cymevio.android.presentation.theme.PRVCExtendedColors
import kotlin.math.roundToInt

/**
 * Main content of the floating glass login panel: headline, hidden passcode field, PIN dots, status copy.
 */
@Suppress("FunctionName")
class LoginGlassSurfaceContent(
    private val shakeOffset: Animatable<Float, AnimationVector1D>,
    private val uiState: LoginUiState,
    private val extColors: PRVCExtendedColors,
    private val onPasscodeChange: (String) -> Unit,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
) {
    /**
     * This is an extension on BoxScope, so the content can only be invoked from inside a Box's
     * content lambda.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // Because offset takes a lambda, shakeOffset is read during placement, so a running shake
        // moves the column without recomposing it. A value of 7.6 rounds to 8 px right, and -7.6
        // rounds to 8 px left.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 28.dp)
                    .offset { IntOffset(shakeOffset.value.roundToInt(), 0) },
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Branch order sets priority: the lockout title wins even during first login, and the
            // confirm title needs both isFirstLogin and isConfirmingPasscode.
            val title =
                when {
                    uiState.isLockedOut -> stringResource(R.string.login_device_locked)
                    uiState.isFirstLogin && uiState.isConfirmingPasscode -> stringResource(R.string.login_confirm_passcode)
                    uiState.isFirstLogin -> stringResource(R.string.login_create_passcode)
                    else -> stringResource(R.string.login_enter_passcode)
                }
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = extColors.textPrimary,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )

            // At one dp and fully transparent, the field is never seen but still takes focus and
            // keyboard input. It is disabled while locked out or loading, so no keystrokes reach
            // onPasscodeChange then. No length limit is applied here.
            BasicTextField(
                value = uiState.passcode,
                onValueChange = onPasscodeChange,
                modifier = Modifier
                    .size(1.dp)
                    .alpha(0f)
                    .focusRequester(focusRequester),
                enabled = !uiState.isLockedOut && !uiState.isLoading,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                    autoCorrectEnabled = false,
                ),
                keyboardActions = KeyboardActions(onDone = { keyboardController?.hide() }),
                singleLine = true,
            )

            // The interaction source is remembered so it survives recomposition, and with
            // indication set to null a tap shows no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            // Each passcode character fills one of six dots, so "123" shows three filled. Any
            // non-null errorMessage marks the dots as errors.
            Box(
                modifier = Modifier.clickable(
                    indication = null,
                    interactionSource = interactionSource,
                ) {
                    // Focus moves to the hidden field first, so the keyboard shown next types into
                    // it.
                    focusRequester.requestFocus()
                    keyboardController?.show()
                },
            ) {
                // Six-digit passcode
                PasscodeIndicator(
                    6,
                    filled = uiState.passcode.length,
                    isError = uiState.errorMessage != null,
                )
            }

            // The status messages come last in the column, below the dots, with the same 24 dp
            // spacing.
            StatusMessages(uiState = uiState)
        }
    }
}
