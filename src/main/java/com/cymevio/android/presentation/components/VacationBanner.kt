/*
 * Shows a red rounded banner below the status bar while failedMessageCount is positive. It slides
 * down from above and fades in, and slides back up when the count drops to zero or less. The
 * banner holds a warning icon, a headline built from the count and a fixed hint line. It takes no
 * taps and keeps no state, so what it shows follows the count passed on each recomposition. A
 * preview renders it with a count of three on the dark theme.
 */
package com.cymevio.android.presentation.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.R
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Banner at the top of every screen while messages failed to send. [failedMessageCount] comes
 * from FailedMessageBannerCoalescer, which debounces bursts and hides the banner again on its own,
 * so the banner only shows the count: zero or less hides it.
 */
@Composable
fun VacationBanner(
    failedMessageCount: Int,
    modifier: Modifier = Modifier,
) {
    // slideInVertically { -it } starts the content one full height above its place, so it enters
    // from the top edge; the exit moves it the same way in reverse.
    AnimatedVisibility(
        visible = failedMessageCount > 0,
        modifier = modifier,
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut()
    ) {
        val colors = MaterialTheme.prvcColors
        // Order matters. The status-bar insets and the outer padding come before the clip and
        // background, so they act as a margin around the red pill. The padding after the
        // background insets the icon and text inside the fill.
        Row(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(colors.errorBannerRed)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_sf_exclamationmark_triangle_fill),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
            Column {
                // One failure reads as the generic sentence; more add the count in front of it.
                val title = stringResource(R.string.failed_message_generic)
                // With a count of 3 the headline reads "3 × " followed by the resource string, so
                // the sentence itself follows the device language.
                Text(
                    text = if (failedMessageCount == 1) title else "$failedMessageCount × $title",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The hint line is white at 85% opacity, so it reads as secondary to the headline.
                Text(
                    text = stringResource(R.string.failed_message_tooltip),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * A count of 3 exercises the multiplied headline rather than the single-failure text.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0E0E0E)
@Composable
private fun VacationBannerPreview() = PRVCTheme(darkTheme = true) {
    VacationBanner(failedMessageCount = 3)
}
