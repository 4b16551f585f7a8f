/*
 * Shows a circular down-arrow button over the chat that fades in and out with visible. A count
 * badge sits at the top-right corner while unreadCount is positive. The caller owns the scroll
 * position and the count, and the button only forwards taps to onClick. When a HazeState is given,
 * the circle draws the haze effect under the glass fill; otherwise only the glass fill is drawn.
 */
package com.cymevio.android.presentation.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.R
import com.cymevio.android.presentation.theme.ChatDesign
import com.cymevio.android.presentation.theme.prvcColors
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect

/**
 * Round glass button that scrolls the chat to its latest message, with a badge counting the
 * messages that arrived while scrolled up. Fades in and out with [visible].
 */
@Composable
fun ScrollToBottomButton(
    visible: Boolean,
    unreadCount: Int,
    hazeState: HazeState?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.prvcColors
    // AnimatedVisibility keeps the content composed until the fade-out ends, so the button is
    // still drawn while it fades.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut(), modifier = modifier) {
        // The outer Box takes its size from its children, so the badge aligns to the circle's
        // top-right corner and overlaps the circle instead of sitting beside it.
        Box {
            // The clip comes first, so the haze effect, the glass fill and the click ripple all
            // stay inside the circle.
            Box(
                modifier = Modifier
                    .size(ChatDesign.ScrollButton.size)
                    .clip(CircleShape)
                    .then(if (hazeState != null) Modifier.hazeEffect(state = hazeState) else Modifier)
                    .background(colors.glass)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                // The description carries the count while messages are unread (for example, the
                // string formatted with 5), so it is announced without relying on the badge text.
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = if (unreadCount > 0) {
                        stringResource(R.string.chat_scroll_to_bottom_unread, unreadCount)
                    } else {
                        stringResource(R.string.chat_scroll_to_bottom)
                    },
                    tint = colors.textPrimary,
                    modifier = Modifier.size(ChatDesign.ScrollButton.iconSize),
                )
            }
            // A count of zero or less shows no badge.
            if (unreadCount > 0) {
                // The minimum size keeps a one-digit badge round. The horizontal padding lets a
                // longer count such as 120 widen it into a pill, since CircleShape rounds the
                // shorter side fully.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .defaultMinSize(ChatDesign.ScrollButton.badgeMinSize, ChatDesign.ScrollButton.badgeMinSize)
                        .clip(CircleShape)
                        .background(colors.unreadBadge)
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = unreadCount.toString(), color = colors.textPrimary, fontSize = 11.sp)
                }
            }
        }
    }
}
