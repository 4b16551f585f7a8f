/*
 * Renders the expiration indicator for a disappearing chat message. ExpirationTimerView picks one
 * of three outcomes from the mode, read time and expiry. It shows a flame, shows nothing, or shows
 * a timed countdown. For the countdown, it takes the remaining time from either the injected nowMs
 * or its own once-per-second clock. It divides that by the total duration to get a fraction, which
 * sets both messageOpacity's alpha and the width of the progress bar, and formatCountdown turns
 * the same remaining time into the label. The previews pass fixed clocks, so their output never
 * depends on the wall clock.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.presentation.theme.ChatColors
import com.cymevio.android.presentation.theme.ChatDesign
import com.cymevio.android.presentation.theme.PRVCTheme
import kotlinx.coroutines.delay
import kotlin.math.max

/**
 * Shows a disappearing message's expiration state: a flame for unread burn-on-read messages,
 * otherwise a countdown with a shrinking progress bar.
 *
 * [nowMs] optional injectable clock for deterministic previews / tests.
 */
@Composable
fun ExpirationTimerView(
    expirationMode: ExpirationMode,
    expiresAt: Long?,
    totalDurationMs: Long,
    readAt: Long?,
    modifier: Modifier = Modifier,
    nowMs: Long? = null,
) {
    // Seeded at first composition and remembered, so recompositions keep the latest tick instead
    // of resetting it.
    var localNow by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Only tick the internal clock when no external clock is injected.
    if (nowMs == null) {
        // Keyed on expiresAt, so a new expiry cancels and restarts the loop. Leaving composition
        // cancels it too.
        LaunchedEffect(expiresAt) {
            if (expiresAt == null) return@LaunchedEffect
            while (true) {
                delay(1_000L)
                localNow = System.currentTimeMillis()
                // The break comes after the update, so the final tick at or past expiry still
                // recomposes the view. That pass sees zero remaining and draws nothing, and the
                // loop then stops causing recompositions.
                if (localNow >= expiresAt) break
            }
        }
    }

    // With an injected clock no loop is launched, so the view stays static unless the caller
    // changes nowMs.
    val now = nowMs ?: localNow
    // The flame takes priority over any expiresAt while the message is unread. Once readAt is set,
    // the timed branches below decide instead.
    val showBurnOnRead = expirationMode == ExpirationMode.BURN_ON_READ && readAt == null

    when {
        showBurnOnRead -> {
            Icon(
                imageVector = Icons.Default.LocalFireDepartment,
                contentDescription = "Burns on read",
                modifier = modifier.height(14.dp),
                tint = ChatColors.expirationGreen,
            )
        }
        // Returning emits nothing, so the view takes no space.
        expiresAt == null -> return
        else -> {
            // For example, expiresAt 10_000 and now 12_500 clamp to 0, so nothing is drawn. With
            // 400 ms left the view is still shown and reads 0:00, because formatCountdown
            // truncates to whole seconds.
            val remainingMs = max(0L, expiresAt - now)
            if (remainingMs <= 0L) return

            // For example, 1_800_000 of 3_600_000 gives 0.5. coerceIn caps the fraction at 1.0 if
            // the remaining time exceeds the total. A zero or negative total gives 0.0, which
            // means opacity 0.3 and the minimum bar.
            val fraction = if (totalDurationMs > 0L) {
                (remainingMs.toDouble() / totalDurationMs.toDouble()).coerceIn(0.0, 1.0)
            } else {
                0.0
            }
            val timerOpacity = messageOpacity(fraction)

            val countdownText = formatCountdown(remainingMs)

            // IntrinsicSize.Max sizes the column to its widest child, the text row, so the bar's
            // fillMaxWidth is measured against the text width. The alpha dims the text and the bar
            // together.
            Column(
                modifier = modifier
                    .width(IntrinsicSize.Max)
                    .alpha(timerOpacity.toFloat())
                    .semantics {
                        // Screen readers get the whole phrase with the time, e.g. "Disappearing in
                        // 3:00".
                        contentDescription = "Disappearing in $countdownText"
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Disappearing in",
                        fontSize = 11.sp,
                        color = ChatColors.expirationGreen,
                        maxLines = 1,
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = countdownText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace,
                        color = ChatColors.expirationGreen,
                        maxLines = 1,
                    )
                }
                Spacer(modifier = Modifier.height(ChatDesign.Bubble.timerToProgressSpacing))
                Box(
                    modifier = Modifier.height(1.dp),
                ) {
                    // The 1% floor keeps a sliver of bar visible while any time remains. CenterEnd
                    // makes the bar shrink toward the end side. The gradient makes its leading 32%
                    // fade from transparent.
                    val barFraction = max(0.01f, fraction.toFloat())
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction = barFraction)
                            .height(1.dp)
                            .align(Alignment.CenterEnd)
                            .clip(RoundedCornerShape(1.dp))
                            .background(
                                Brush.horizontalGradient(
                                    colorStops = arrayOf(
                                        0f to Color.Transparent,
                                        0.32f to ChatColors.expirationGreen,
                                        1.0f to ChatColors.expirationGreen,
                                    ),
                                ),
                            ),
                    )
                }
            }
        }
    }
}

/** Full opacity above a quarter of the time left, then fades linearly down to 0.3. */
fun messageOpacity(fraction: Double): Double {
    // Continuous at 0.25, where it yields 1.0. A fraction of 0.125 gives 0.125 / 0.25 * 0.7 + 0.3
    // = 0.65, and 0 gives 0.3.
    return if (fraction > 0.25) 1.0 else fraction / 0.25 * 0.7 + 0.3
}

/**
 * Integer division truncates at every step. 90_061_000 ms is 90_061 s and shows "1d", dropping the
 * hours. 3_723_000 ms shows "1h 02m", and 65_000 ms shows "1:05" with the minutes unpadded.
 */
private fun formatCountdown(remainingMs: Long): String {
    val totalSeconds = remainingMs / 1_000L
    return when {
        totalSeconds >= 86_400L -> {
            val days = totalSeconds / 86_400L
            "${days}d"
        }
        totalSeconds >= 3_600L -> {
            val hours = totalSeconds / 3_600L
            val minutes = (totalSeconds % 3_600L) / 60L
            "$hours" + "h " + minutes.toString().padStart(2, '0') + "m"
        }
        else -> {
            val minutes = totalSeconds / 60L
            val seconds = totalSeconds % 60L
            "$minutes:" + seconds.toString().padStart(2, '0')
        }
    }
}

/**
 * Unread burn-on-read: the flame is shown even though expiresAt is null.
 */
@Preview(showBackground = true, name = "ETV — Burn On Read, Unread")
@Composable
private fun ExpirationTimerBurnUnreadPreview() {
    PRVCTheme {
        ExpirationTimerView(
            expirationMode = ExpirationMode.BURN_ON_READ,
            expiresAt = null,
            totalDurationMs = 0L,
            readAt = null,
        )
    }
}

/**
 * Read burn-on-read with a null expiresAt falls to the null branch and renders nothing.
 */
@Preview(showBackground = true, name = "ETV — Burn On Read, Read")
@Composable
private fun ExpirationTimerBurnReadPreview() {
    PRVCTheme {
        ExpirationTimerView(
            expirationMode = ExpirationMode.BURN_ON_READ,
            expiresAt = null,
            totalDurationMs = 0L,
            readAt = System.currentTimeMillis(),
        )
    }
}

@Preview(showBackground = true, name = "ETV — Timed, Half Time Remaining")
@Composable
private fun ExpirationTimerTimedPreview() {
    // Fixed values plus nowMs keep this preview independent of the real time.
    val now = 1_000_000_000L
    val duration = 3_600_000L
    PRVCTheme {
        // Remaining 1_800_000 ms gives fraction 0.5, full opacity, "30:00" and a half-width bar.
        ExpirationTimerView(
            expirationMode = ExpirationMode.TIMED,
            expiresAt = now + duration,
            totalDurationMs = duration,
            readAt = null,
            nowMs = now + duration / 2,
        )
    }
}

@Preview(showBackground = true, name = "ETV — Timed, Fading Stage")
@Composable
private fun ExpirationTimerFadingPreview() {
    val now = 1_000_000_000L
    val duration = 3_600_000L
    PRVCTheme {
        // Remaining 180_000 ms gives fraction 0.05, opacity 0.44 and "3:00", showing the fading
        // stage.
        ExpirationTimerView(
            expirationMode = ExpirationMode.TIMED,
            expiresAt = now + duration,
            totalDurationMs = duration,
            readAt = null,
            nowMs = now + duration - 180_000L,
        )
    }
}
