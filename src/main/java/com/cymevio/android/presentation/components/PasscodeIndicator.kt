/*
 * Draws a row of passcode dots, one per position, showing how many digits are entered.
 * PasscodeIndicator turns the length, the filled count and the error flag into a filled state, an
 * active state and colors for each dot, then passes them to PasscodeDot. PasscodeDot tweens its
 * fill color and diameter over 150 ms whenever those inputs change, and draws a ring over the
 * active dot. The previews wrap the indicator in PRVCTheme, so the default error color comes from
 * that theme.
 */
package com.cymevio.android.presentation.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.cymevio.android.presentation.theme.PRVCTheme

/**
 * Passcode dot indicator with error state, fill animation, and dark mode support
 *
 * - Empty: smaller solid circle in the empty color
 * - Filled: solid circle with soft glow
 * - Errored: dots use the error color (faded for empty dots)
 * - Next empty dot (during input): white outline
 */
@Composable
fun PasscodeIndicator(
    length: Int,
    filled: Int,
    modifier: Modifier = Modifier,
    dotSize: Dp = 20.dp,
    dotSpacing: Dp = 16.dp,
    filledColor: Color = Color.White,
    emptyColor: Color = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.15f) else Color.Black.copy(alpha = 0.10f),
    errorColor: Color = MaterialTheme.colorScheme.error,
    isError: Boolean = false,
) {
    val accentColor = Color.White // Always white

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(dotSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A length of zero or less draws nothing. A filled count above length fills every dot, and
        // a negative count fills none.
        repeat(length) { index ->
            val isDotFilled = index < filled
            // Only the first unfilled position matches, for example index 2 when filled is 2. Once
            // filled reaches length, no index matches and no ring shows.
            val isActiveDot = index == filled && !isError
            PasscodeDot(
                isFilled = isDotFilled,
                isActive = isActiveDot,
                dotSize = dotSize,
                filledColor = if (isError) errorColor else filledColor,
                emptyColor = if (isError) errorColor.copy(alpha = 0.30f) else emptyColor,
                accentColor = accentColor,
            )
        }
    }
}

@Composable
private fun PasscodeDot(
    isFilled: Boolean,
    isActive: Boolean,
    dotSize: Dp,
    filledColor: Color,
    emptyColor: Color,
    accentColor: Color,
    modifier: Modifier = Modifier,
) {
    val backgroundColor by animateColorAsState(
        targetValue = if (isFilled) filledColor else emptyColor,
        animationSpec = tween(150),
        label = "dotBackground",
    )
    // Empty dots shrink to 70 percent of dotSize, for example 20 dp becomes 14 dp.
    val size by animateDpAsState(
        targetValue = if (isFilled) dotSize else dotSize * 0.7f,
        animationSpec = tween(150),
        label = "dotSize",
    )

    // The outer box stays at the full dotSize while the inner circle animates, so neighbouring
    // dots do not shift during the size tween.
    Box(
        modifier = modifier
            .size(dotSize),
        contentAlignment = Alignment.Center,
    ) {
        // The shadow comes before the clip and sets clip to false, so the glow spreads past the
        // circle's edge. The branch itself switches instantly, so the glow appears at once while
        // color and size still tween.
        if (isFilled) {
            // Solid filled circle with soft glow
            Box(
                modifier = Modifier
                    .size(size)
                    .shadow(
                        elevation = 6.dp,
                        shape = CircleShape,
                        clip = false,
                        ambientColor = filledColor.copy(alpha = 0.4f),
                        spotColor = filledColor.copy(alpha = 0.4f),
                    )
                    .clip(CircleShape)
                    .background(backgroundColor),
            )
        } else {
            // Smaller solid circle in the empty color
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(backgroundColor),
            )
        }

        // Active dot: white accent ring
        if (isActive) {
            // This box is declared after the circle, so the ring is drawn on top of it. It uses
            // the full dotSize, so it leaves a gap around the 70 percent empty dot.
            Box(
                modifier = Modifier
                    .size(dotSize)
                    .border(
                        width = 1.5.dp,
                        color = accentColor.copy(alpha = 0.5f),
                        shape = CircleShape,
                    ),
            )
        }
    }
}

// ── Previews ──

@Preview(name = "Empty")
@Composable
private fun PasscodeIndicatorEmptyPreview() {
    PRVCTheme {
        // Six small empty dots, with the ring on the first.
        PasscodeIndicator(length = 6, filled = 0)
    }
}

@Preview(name = "Partial (2 of 6)")
@Composable
private fun PasscodeIndicatorPartialPreview() {
    PRVCTheme {
        PasscodeIndicator(length = 6, filled = 2)
    }
}

@Preview(name = "Full (6 of 6)")
@Composable
private fun PasscodeIndicatorFullPreview() {
    PRVCTheme {
        // Every dot is filled and no ring shows.
        PasscodeIndicator(length = 6, filled = 6)
    }
}

@Preview(name = "Error (partial)")
@Composable
private fun PasscodeIndicatorErrorPreview() {
    PRVCTheme {
        // Two dots in the error color and four at 30 percent of it, with no ring because the error
        // state suppresses it.
        PasscodeIndicator(length = 6, filled = 2, isError = true)
    }
}
