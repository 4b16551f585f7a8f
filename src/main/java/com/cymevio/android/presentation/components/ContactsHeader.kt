/*
 * Draws the top header of a contacts screen as a fixed-height gradient with a content column laid
 * over it. The first row holds a more button, a code panel that copies the raw code to the
 * clipboard when tapped, with its own refresh button, and a share button. Below it, a status line
 * joins the network status with a once-per-second countdown to the code's expiration. A server
 * badge follows when a server string is given. All actions are passed back to the caller as
 * callbacks, and the only internal state is the current time that drives the countdown.
 */
package com.cymevio.android.presentation.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.R
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.util.InstanceCode
import kotlinx.coroutines.delay

@Composable
fun ContactsHeader(
    userCode: String,
    userHash: String,
    networkStatus: String,
    serverInfo: String,
    codeExpirationDate: Long,
    onMoreClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onShareClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The composition's context is captured here because the copy handler runs outside composition
    // and needs it to reach the clipboard service and show a toast.
    val context = LocalContext.current
    val colors = MaterialTheme.prvcColors

    // An empty code stays empty without calling the masking helper; otherwise the code is
    // uppercased first, so the helper always gets uppercase input. The copy action below uses the
    // unmodified userCode, not this displayed form.
    val formattedUserCode = if (userCode.isEmpty()) "" else InstanceCode.masked(userCode.uppercase())

    // There are three colour stops, so the middle colour sits about 70% of the way down rather
    // than at the midpoint.
    val headerGradient = Brush.verticalGradient(
        colorStops = arrayOf(
            0.0f to colors.headerGradientFrom,
            0.695f to colors.headerGradientVia,
            1.0f to colors.headerGradientTo
        )
    )

    // The gradient box and the content column are siblings in a Box, so the column draws over the
    // gradient; the gradient stays 158dp tall whatever height the content takes.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // Full-width gradient header background
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(158.dp)
                .background(headerGradient)
        )

        // Header content
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // ── Row 1: three controls in a row, same height ───────
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The code panel and the share button both use this one height so they line up
                // vertically with the 44dp more button.
                val controlHeight = 44.dp

                // Tapping this button only invokes onMoreClick; its icon is announced with the
                // settings string for accessibility.
                GlassSurface(
                    modifier = Modifier
                        .size(44.dp)
                        .clickable(onClick = onMoreClick),
                    cornerRadius = 22.dp
                ) {
                    Box(
                        modifier = Modifier.size(44.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_more),
                            contentDescription = stringResource(R.string.settings),
                            modifier = Modifier.size(24.dp),
                            tint = colors.textPrimary
                        )
                    }
                }

                // Code panel: code text + refresh with one capsule backdrop; tapping copies the code
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(controlHeight)
                        .clip(RoundedCornerShape(21.dp))
                        .background(colors.card)
                        .clickable { copyToClipboard(context, userCode) }
                        .padding(start = 4.dp, top = 2.dp, end = 2.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // With weight(1f), the code text takes whatever width the refresh button
                    // leaves in the panel, and it is centred there on one line.
                    Text(
                        text = formattedUserCode,
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily.Default,
                        letterSpacing = 0.5.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                    // Because this clickable is nested inside the panel's clickable, a tap on the
                    // refresh button is consumed here and calls onRefreshClick instead of copying
                    // the code.
                    GlassSurface(
                        modifier = Modifier
                            .size(40.dp)
                            .clickable(onClick = onRefreshClick),
                        cornerRadius = 22.dp
                    ) {
                        Box(
                            modifier = Modifier.size(40.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_refresh),
                                contentDescription = stringResource(R.string.refresh),
                                modifier = Modifier.size(24.dp),
                                tint = colors.textSecondary
                            )
                        }
                    }
                }

                // The share button has a fixed 73dp width, so together with the 44dp more button
                // it sets how much width remains for the weighted code panel.
                GlassSurface(
                    modifier = Modifier
                        .width(73.dp)
                        .height(controlHeight)
                        .clickable(onClick = onShareClick),
                    cornerRadius = 22.dp
                ) {
                    Box(
                        modifier = Modifier
                            .width(73.dp)
                            .height(controlHeight),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.share).uppercase(),
                            color = colors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // ── Row 2: Live status + countdown ──────────────────────────
            val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
            // The effect is keyed on the expiration time, so a new value cancels the old ticker
            // and starts a new one at once. Each pass writes the current time into nowMs, which
            // recomposes the countdown about once per second.
            LaunchedEffect(codeExpirationDate) {
                // A value of zero or less means there is no expiration, so no ticker runs and
                // nowMs keeps the time it got at first composition.
                if (codeExpirationDate <= 0L) return@LaunchedEffect
                // The loop ends on the first tick at or after expiry, which leaves nowMs past the
                // deadline so the countdown settles at 0:00:00.
                while (nowMs.longValue < codeExpirationDate) {
                    nowMs.longValue = System.currentTimeMillis()
                    delay(1000)
                }
            }

            // The status line is built only when there is a network status or a real expiration to
            // show.
            if (networkStatus.isNotEmpty() || codeExpirationDate > 0L) {
                val countdownText = if (codeExpirationDate <= 0L) {
                    null
                } else {
                    // Integer division drops leftover milliseconds, and negative results are
                    // clamped to zero. Example: 3,725,400 ms left gives 3725 s, which is 1 h, 2
                    // min, 5 s and is shown as 1:02:05.
                    val remainingSeconds = ((codeExpirationDate - nowMs.longValue) / 1000)
                        .coerceAtLeast(0L)
                    // Hours are not wrapped at 24, so a code expiring in 30 hours shows 30:00:00.
                    val hours = remainingSeconds / 3600
                    val minutes = (remainingSeconds % 3600) / 60
                    val seconds = remainingSeconds % 60
                    "%d:%02d:%02d".format(hours, minutes, seconds)
                }

                // Only the parts that are present are joined, so a status "X" with 1:02:05 left
                // reads "X · 1:02:05", and a single part appears with no separator.
                val statusText = buildList {
                    networkStatus.takeIf { it.isNotEmpty() }?.let(::add)
                    countdownText?.let(::add)
                }.joinToString(" · ")

                if (statusText.isNotEmpty()) {
                    Text(
                        text = statusText,
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.textSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // ── Row 3: Server info badge centered ───────────────────────
            if (serverInfo.isNotEmpty()) {
                // The badge row exists only for a non-empty server string and centres a pill
                // holding the uppercased text.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(colors.accentGreen)
                            .padding(horizontal = 14.dp, vertical = 4.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = serverInfo.uppercase(),
                            color = colors.onAccentGreen,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * Puts the code on the system clipboard as plain text and confirms with a short toast; the first
 * argument to newPlainText is the clip's label, not its content.
 */
private fun copyToClipboard(context: Context, code: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("PRVC Code", code)
    clipboard.setPrimaryClip(clip)
    // The toast text comes from a string resource, so the confirmation follows the app's
    // localisation.
    Toast.makeText(context, context.getString(R.string.code_copied), Toast.LENGTH_SHORT).show()
}

// region Previews

@Preview(name = "ContactsHeader – dark", showBackground = true, backgroundColor = 0xFF1A1020)
@Composable
private fun ContactsHeaderDarkPreview() {
    // The dark preview sets expiration two hours ahead, so the countdown starts near 2:00:00 and
    // all three header rows are filled.
    PRVCTheme(darkTheme = true) {
        ContactsHeader(
            userCode = "А А А",
            userHash = "AIRJ",
            networkStatus = "МОБИЛЬНЫЙ ИНТЕРНЕТ",
            serverInfo = "СИНГАПУР, SG",
            codeExpirationDate = System.currentTimeMillis() + 7_200_000L,
            onMoreClick = {},
            onRefreshClick = {},
            onShareClick = {}
        )
    }
}

/**
 * The light preview uses the same sample data as the dark one, changing only the theme flag and
 * the preview background, so the two colour schemes can be compared directly.
 */
@Preview(name = "ContactsHeader – light", showBackground = true, backgroundColor = 0xFFF0E6F5)
@Composable
private fun ContactsHeaderLightPreview() {
    PRVCTheme(darkTheme = false) {
        ContactsHeader(
            userCode = "А А А",
            userHash = "AIRJ",
            networkStatus = "МОБИЛЬНЫЙ ИНТЕРНЕТ",
            serverInfo = "СИНГАПУР, SG",
            codeExpirationDate = System.currentTimeMillis() + 7_200_000L,
            onMoreClick = {},
            onRefreshClick = {},
            onShareClick = {}
        )
    }
}

// endregion
