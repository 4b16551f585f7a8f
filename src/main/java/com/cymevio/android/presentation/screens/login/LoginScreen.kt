/*
 * Renders the passcode login screen in Jetpack Compose. LoginScreen collects the view model's
 * state and passes passcode edits and shake completion back to it. LoginScreenContent draws only
 * from a LoginUiState, so the previews at the end can feed it fixed states. Effects keyed on state
 * flags run the rejection shake with its haptic, the success haptic and the keyboard focus
 * request. StatusMessages and LockoutBadge pick between a spinner, error text, a lockout countdown
 * and the first-login hint.
 */
package com.cymevio.android.presentation.screens.login

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.R
import com.cymevio.android.presentation.components.GlassSurface
import com.cymevio.android.presentation.components.PRVCBackground
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors
import java.util.Locale

/**
 * Login screen - first screen shown to user.
 *
 * Features:
 * - Passcode input
 * - First-time setup (create + confirm)
 * - Shake animation on wrong passcode
 * - Lockout after failed attempts
 * - Haptic feedback
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel(),
    modifier: Modifier = Modifier
) {
    // Collection follows the lifecycle, so state updates stop reaching the screen while it is
    // below the started state and resume when it returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Navigate on success
    LaunchedEffect(uiState.isAuthenticated) {
        // The effect runs on first composition and again each time the flag changes, so this guard
        // skips the false case and navigation fires once per switch to true while the screen stays
        // composed.
        if (uiState.isAuthenticated) {
            onLoginSuccess()
        }
    }

    // Method references keep LoginScreenContent free of the view model, which is what lets the
    // previews call it with plain lambdas.
    LoginScreenContent(
        uiState = uiState,
        onPasscodeChange = viewModel::onPasscodeChanged,
        onShakeComplete = viewModel::onShakeComplete,
        modifier = modifier
    )
}

/**
 * Stateless renderer for one LoginUiState. It owns only UI-local objects: a focus requester, the
 * keyboard controller, the host view for haptics and the shake animation value. Every decision
 * comes from the passed state, and user input leaves only through onPasscodeChange and
 * onShakeComplete.
 */
@Composable
internal fun LoginScreenContent(
    uiState: LoginUiState,
    onPasscodeChange: (String) -> Unit,
    onShakeComplete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so the same requester survives recomposition. It is handed to the panel content
    // and used by the auto-focus effect below, so both refer to one focus target.
    val focusRequester = remember { FocusRequester() }
    // May be null when no software keyboard controller is available; it is passed through to the
    // panel content as is.
    val keyboardController = LocalSoftwareKeyboardController.current
    val view = LocalView.current

    // Extended colors from PRVCColors for theme-aware colors
    val extColors = MaterialTheme.prvcColors

    // Shake animation
    val shakeOffset = remember { Animatable(0f) }
    LaunchedEffect(uiState.passcodeRejected) {
        // The REJECT and CONFIRM haptic constants exist only from Android R (API 30), so older
        // devices fall back to LONG_PRESS here and in the success effect.
        if (uiState.passcodeRejected) {
            // Haptic feedback for error
            view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    HapticFeedbackConstants.REJECT
                } else {
                    HapticFeedbackConstants.LONG_PRESS
                }
            )
            // 3 shakes
            repeat(3) {
                // Each animateTo suspends until it finishes, so the steps run strictly in order:
                // three swings to +10 and -10, then back to 0. That is 7 steps of 50 ms, about 350
                // ms, before the callback runs.
                shakeOffset.animateTo(10f, animationSpec = tween(50))
                shakeOffset.animateTo(-10f, animationSpec = tween(50))
            }
            shakeOffset.animateTo(0f, animationSpec = tween(50))
            // Reached only after the offset has settled at 0. If the effect is cancelled
            // mid-shake, because the key changes or the screen leaves composition, animateTo
            // throws the cancellation and this call is skipped. Because the effect reruns only
            // when passcodeRejected changes, a second rejection replays the shake only if the flag
            // went false in between.
            onShakeComplete()
        }
    }

    // Haptic feedback for success
    LaunchedEffect(uiState.isAuthenticated) {
        // Keyed on the same flag as the navigation effect in LoginScreen, so the confirm haptic
        // and onLoginSuccess are triggered by the same state change.
        if (uiState.isAuthenticated) {
            view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    HapticFeedbackConstants.CONFIRM
                } else {
                    HapticFeedbackConstants.LONG_PRESS
                }
            )
        }
    }

    // Background
    PRVCBackground(modifier = modifier) {
        // The outer column fills the background. The inner column's weight(1f) gives it all the
        // height, and its centered arrangement keeps the logo-to-status block vertically centered.
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Centered content
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // App logo
                LogoSection()

                // Together with the title's 16 dp top padding, this leaves 28 dp between the logo
                // and the title.
                Spacer(modifier = Modifier.height(12.dp))

                // App title
                Text(
                    text = stringResource(R.string.login_title),
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .clearAndSetSemantics { },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )

                // The title and subtitle clear their semantics, so screen readers skip both texts.
                Spacer(modifier = Modifier.height(6.dp))

                // Subtitle showing total records count
                Text(
                    text = if (LocalInspectionMode.current) {
                        // Preview-only mock data
                        stringResource(R.string.login_subtitle_preview, 429)
                    } else {
                        // Real count
                        if (uiState.errorMessage != null) {
                            // Any non-null errorMessage takes this branch, including the passcode
                            // errors StatusMessages shows. While an error is set, the count line
                            // is replaced by the loading-error text.
                            stringResource(R.string.login_error_loading_count)
                        } else {
                            // The record count is formatted into the subtitle string. Preview
                            // rendering never reaches this branch because inspection mode is
                            // checked first.
                            stringResource(R.string.login_subtitle_count, uiState.totalRecords)
                        }
                    },
                    modifier = Modifier.clearAndSetSemantics { },
                    color = extColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )

                // The glass panel holds the step title, the hidden field, the dots (shifted by the
                // shake animation) and the status messages.
                GlassSurface(
                    modifier = Modifier
                        .widthIn(max = 400.dp)
                        .padding(top = 24.dp),
                    cornerRadius = 24.dp
                ) {
                    // Builds the panel content from the shake offset, state, colors, change
                    // callback, focus requester and keyboard controller, then invokes it inside
                    // the glass surface.
                    with(
                        LoginGlassSurfaceContent(shakeOffset, uiState, extColors, onPasscodeChange, focusRequester, keyboardController)
                    ) { invoke() }
                }
            }
        }
    }

    // Auto-focus: request focus so keyboard can appear
    LaunchedEffect(uiState.isLockedOut, uiState.isLoading) {
        // Keyed on both flags, so focus is requested again whenever either changes. For example,
        // when a lockout ends and isLockedOut turns false, focus returns to the input with no user
        // tap. Focus is not requested while loading or locked out.
        if (!uiState.isLockedOut && !uiState.isLoading) {
            // requestFocus() may throw IllegalStateException if the
            // FocusRequester hasn't been registered yet (e.g., first frame).
            try {
                focusRequester.requestFocus()
            } catch (e: IllegalStateException) {
                // FocusRequester not yet bound — safe to ignore
            }
        }
    }
}

/**
 * Draws the app icon as an 80 dp square. Shadow and clip share the same 20 dp rounded shape, so
 * the shadow follows the rounded corners. Crop scales the image to fill the whole square.
 */
@Composable
internal fun LogoSection(modifier: Modifier = Modifier) {
    // App icon with rounded corners and shadow
    Image(
        painter = painterResource(id = R.drawable.prvc_app_icon),
        contentDescription = null, // decorative — title text provides context
        modifier = modifier
            .size(80.dp)
            .shadow(
                elevation = 16.dp,
                shape = RoundedCornerShape(20.dp)
            )
            .clip(RoundedCornerShape(20.dp)),
        contentScale = ContentScale.Crop
    )
}

/**
 * Status area: loading indicator, or error, lockout badge and first-login hint
 * with fade/slide/scale animations.
 */
@Composable
internal fun StatusMessages(
    uiState: LoginUiState,
    modifier: Modifier = Modifier
) {
    // Stacks the status items at the top and centers them horizontally, so each message appears at
    // the same spot in the panel.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Loading takes priority: while it is true, only the spinner is shown and no error, badge
        // or hint is composed.
        when {
            // The 24 dp size with a 2 dp stroke keeps the spinner small inside the status area.
            uiState.isLoading -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp
                )
            }

            else -> {
                // Error message
                AnimatedVisibility(
                    visible = uiState.errorMessage != null && !uiState.isLockedOut,
                    enter = fadeIn(tween(250)) + slideInVertically(tween(250)) { -it / 2 },
                    exit = fadeOut(tween(200))
                ) {
                    // AnimatedVisibility keeps composing this text during its 200 ms fade-out,
                    // after errorMessage may already be null. The fallback fills that case with an
                    // empty string, so the text is blank while fading. The slide-in starts half
                    // the text's height above its final position.
                    Text(
                        text = uiState.errorMessage ?: "",
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                }

                // Lockout badge
                AnimatedVisibility(
                    visible = uiState.isLockedOut,
                    enter = fadeIn(tween(250)) + scaleIn(tween(250), initialScale = 0.8f),
                    exit = fadeOut(tween(200))
                ) {
                    // Conditions are exclusive: errors need no lockout, the badge needs a lockout,
                    // and the hint needs no error and no lockout. Outside exit animations, at most
                    // one of the three is visible, so a lockout's errorMessage (as in the
                    // locked-out preview) is hidden behind the badge.
                    LockoutBadge(remainingSeconds = uiState.lockoutRemainingSeconds)
                }

                // First-time mode: hint
                AnimatedVisibility(
                    visible = uiState.isFirstLogin && !uiState.isConfirmingPasscode && uiState.errorMessage == null && !uiState.isLockedOut,
                    enter = fadeIn(tween(250)),
                    exit = fadeOut(tween(200))
                ) {
                    // Shown only on the create step of first-time setup. Once isConfirmingPasscode
                    // is true, or any error or lockout appears, the hint fades out.
                    Text(
                        text = stringResource(R.string.login_confirm_hint),
                        modifier = Modifier.clearAndSetSemantics { },
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Lockout badge — semi-transparent error background + error-colored text.
 */
@Composable
private fun LockoutBadge(
    remainingSeconds: Long,
    modifier: Modifier = Modifier
) {
    // Dark mode raises the badge background's alpha from 0.08 to 0.15.
    val isDark = isSystemInDarkTheme()
    val errorColor = PRVCColors.ErrorRed
    // Splits the remaining time into whole minutes and leftover seconds; for example, 125 s gives
    // 2 and 5.
    val minutes = remainingSeconds / 60
    val seconds = remainingSeconds % 60
    // Minutes shown as %d:%02d, plain seconds as a localized plural
    val timeString = if (minutes > 0) {
        // Locale.ROOT keeps the digits and separator fixed whatever the device locale: 125 s
        // becomes "2:05" and 60 s becomes "1:00".
        String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
    } else {
        // Under a minute, for example 45 s, the plural resource picks its form from
        // seconds.toInt() and also receives the count as its format argument.
        pluralStringResource(R.plurals.login_lockout_seconds, seconds.toInt(), seconds)
    }

    // RoundedCornerShape(50) means 50 percent corners, which gives a pill. Padding is applied
    // after the background, so the tinted area includes the padding.
    Row(
        modifier = modifier
            .background(
                color = errorColor.copy(alpha = if (isDark) 0.15f else 0.08f),
                shape = RoundedCornerShape(50)
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 12 dp lock icon takes the same error tint as the text beside it.
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,  // decorative inside Row with text sibling
            modifier = Modifier.size(12.dp),
            tint = errorColor
        )
        // Lockout text: bodyMedium, Medium weight, error color
        Text(
            text = stringResource(R.string.login_lockout_try_again, timeString),
            modifier = Modifier,
            color = errorColor,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// ---- Previews ----

@Preview(showSystemUi = true, name = "LoginScreen – First Login")
@Composable
private fun LoginScreenFirstLoginPreview() {
    // In previews, inspection mode is on, so the subtitle always shows the preview string with 429
    // whatever totalRecords or errorMessage hold.
    PRVCTheme {
        LoginScreenContent(
            uiState = LoginUiState(
                isFirstLogin = true,
                totalRecords = 429,
                errorMessage = null
            ),
            onPasscodeChange = {},
            onShakeComplete = {}
        )
    }
}

/**
 * Confirm step in dark mode with two digits already entered. The first-login hint is hidden
 * because isConfirmingPasscode is true.
 */
@Preview(name = "LoginScreen – Confirming Passcode (Dark)", uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES, showSystemUi = true)
@Composable
private fun LoginScreenConfirmingPreview() {
    PRVCTheme {
        LoginScreenContent(
            uiState = LoginUiState(
                isFirstLogin = true,
                isConfirmingPasscode = true,
                totalRecords = 429,
                passcode = "12"
            ),
            onPasscodeChange = {},
            onShakeComplete = {}
        )
    }
}

/**
 * Returning user with no error: the status area shows nothing, since the hint needs isFirstLogin.
 */
@Preview(showSystemUi = true, name = "LoginScreen – Normal (Returning)")
@Composable
private fun LoginScreenNormalPreview() {
    PRVCTheme {
        LoginScreenContent(
            uiState = LoginUiState(
                isFirstLogin = false,
                totalRecords = 429
            ),
            onPasscodeChange = {},
            onShakeComplete = {}
        )
    }
}

/**
 * errorMessage is set and there is no lockout, so StatusMessages shows the error text.
 */
@Preview(name = "LoginScreen – Error State", uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES, showSystemUi = true)
@Composable
private fun LoginScreenErrorPreview() {
    PRVCTheme {
        LoginScreenContent(
            uiState = LoginUiState(
                isFirstLogin = false,
                totalRecords = 429,
                errorMessage = "Incorrect passcode"
            ),
            onPasscodeChange = {},
            onShakeComplete = {}
        )
    }
}

/**
 * Both the lockout and errorMessage are set, but only the badge appears, reading 45 seconds
 * through the plural branch because minutes is 0.
 */
@Preview(showSystemUi = true, name = "LoginScreen – Locked Out")
@Composable
private fun LoginScreenLockedOutPreview() {
    PRVCTheme {
        LoginScreenContent(
            uiState = LoginUiState(
                isFirstLogin = false,
                totalRecords = 429,
                isLockedOut = true,
                lockoutRemainingSeconds = 45,
                errorMessage = "Account locked. Try again in 0:45"
            ),
            onPasscodeChange = {},
            onShakeComplete = {}
        )
    }
}

/**
 * isLoading replaces the status area with the spinner and stops the auto-focus effect from
 * requesting focus.
 */
@Preview(name = "LoginScreen – Loading (Dark)", uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES, showSystemUi = true)
@Composable
private fun LoginScreenLoadingPreview() {
    PRVCTheme {
        LoginScreenContent(
            uiState = LoginUiState(
                isFirstLogin = false,
                totalRecords = 429,
                isLoading = true
            ),
            onPasscodeChange = {},
            onShakeComplete = {}
        )
    }
}
