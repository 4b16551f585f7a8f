/*
 * Two small pieces of a chat bubble. DecryptionRevealText chooses between the animated reveal and
 * a plain Text on isDecrypting, and forwards the animation's phase and completion callbacks
 * unchanged. The text turns plain only when the caller sets isDecrypting to false, for instance
 * from onComplete. MessageStatusIcon maps a MessageStatus to an icon and tint pair.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.presentation.theme.ChatColors
import com.cymevio.android.presentation.theme.chatMessageStyle

/**
 * Bubble text: runs [DecryptionAnimationView] while [isDecrypting], reporting its phases to
 * [onPhaseChange] and its end to [onComplete]; otherwise plain text.
 */
@Composable
internal fun DecryptionRevealText(
    text: String,
    textColor: Color,
    isDecrypting: Boolean,
    maxWidth: Dp,
    onPhaseChange: (DecryptionPhase) -> Unit,
    onComplete: () -> Unit,
) {
    // When isDecrypting turns false, the animation leaves composition and whatever state it
    // remembered is dropped.
    if (isDecrypting) {
        DecryptionAnimationView(
            plaintext = text,
            maxWidth = maxWidth,
            textColor = textColor,
            onPhaseChanged = onPhaseChange,
            onAnimationComplete = onComplete,
        )
    } else {
        Text(text = text, color = textColor, style = chatMessageStyle)
    }
}

/** Delivery state of an outgoing message: clock, one tick, two ticks, blue ticks or an error. */
@Composable
internal fun MessageStatusIcon(status: MessageStatus) {
    // One when yields both icon and tint. READ and DELIVERED share the double tick and differ only
    // in tint, and any status not listed falls to a single tick.
    val (icon, tint) = when (status) {
        MessageStatus.SENDING -> Icons.Filled.Schedule to ChatColors.timestampText
        MessageStatus.FAILED -> Icons.Filled.ErrorOutline to ChatColors.badgeOfflineBackground
        MessageStatus.READ -> Icons.Filled.DoneAll to ChatColors.readStatus
        MessageStatus.DELIVERED -> Icons.Filled.DoneAll to ChatColors.timestampText
        else -> Icons.Filled.Done to ChatColors.timestampText
    }
    // The content description is the enum constant's name, for example "READ", not a localized
    // string.
    Icon(imageVector = icon, contentDescription = status.name, tint = tint, modifier = Modifier.size(14.dp))
}
