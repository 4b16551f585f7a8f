/*
 * Holds prebuilt composable lambdas for the login screen: a passcode hint meant for an
 * AnimatedVisibility block, and several lambdas that render LoginScreenContent from a fixed
 * LoginUiState with empty callbacks. Each lambda is an object field built once, so every caller
 * reuses the same instance.
 */
package com.cymevio.android.presentation.screens.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.Modifier

import com.cymevio.android.R
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Composable lambda singletons used by the login screen: the passcode hint text and
 * [LoginScreenContent] rendered in several sample states.
 */
object LoginScreenComposableSingletons {
  /**
   * The AnimatedVisibilityScope receiver means this lambda is passed as AnimatedVisibility
   * content; 6 fills the string resource's format argument.
   */
  @JvmField
  public val passcodeHint: @Composable AnimatedVisibilityScope.() -> Unit =
      @Composable { Text(
    text = stringResource(R.string.login_passcode_hint,
        6), color =
        MaterialTheme.prvcColors.textSecondary, textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall) }

  @JvmField
  public val loadingPreview: @Composable () -> Unit = @Composable {
    // The two empty lambdas are no-op callbacks, so interaction does nothing here.
    LoginScreenContent(LoginUiState(isLoading = true),
        {}, {}, Modifier)
  }

  @JvmField
  public val errorWhileLoadingPreview: @Composable () -> Unit = @Composable {
    // Sets an error while still loading, so both are on at once.
    LoginScreenContent(LoginUiState(passcode = "AB",
        isLoading = true, errorMessage = ""), {}, {}, Modifier)
  }

  @JvmField
  public val partialPasscodePreview: @Composable () -> Unit = @Composable {
    // Three entered characters, with no loading or error set.
    LoginScreenContent(LoginUiState(passcode = "ABC",
        isLoading = false), {}, {}, Modifier)
  }

  @JvmField
  public val wrongPasscodePreview: @Composable () -> Unit = @Composable {
    // errorMessage is a literal string; failedAttempts is set on its own and is not used to build
    // it here.
    LoginScreenContent(LoginUiState(isLoading = false,
        errorMessage = "Incorrect passcode. 3 attempts remaining.", failedAttempts = 7), {}, {}, Modifier)
  }

  @JvmField
  public val lockedOutPreview: @Composable () -> Unit = @Composable {
    // A lockoutRemainingSeconds of 125 is 2 minutes 5 seconds.
    LoginScreenContent(LoginUiState(isLockedOut = true, lockoutRemainingSeconds = 125L), {}, {}, Modifier)
  }

  @JvmField
  public val biometricPendingPreview: @Composable () -> Unit = @Composable {
    // The six-character passcode is present while the biometric prompt is pending.
    LoginScreenContent(LoginUiState(isBiometricPromptPending = true, passcode = "ABC123"), {}, {}, Modifier)
  }
}
