/*
 * Draws round call-control buttons from the Material color scheme. CallControlButton picks the
 * background and icon colors from its destructive and active flags. It dims the button to half
 * opacity when disabled and can show a label under the circle. EndCallButton is a fixed
 * destructive 64dp version built on CallControlButton. The previews render the idle, active,
 * destructive and disabled looks inside PRVCTheme.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cymevio.android.presentation.theme.PRVCTheme

/**
 * Circular button for call controls (mute, speaker, hold, etc.)
 *
 * @param icon The icon to display
 * @param label Label text below the button, hidden when empty
 * @param isActive Whether the button is in active/toggled state
 * @param isDestructive Whether this is a destructive action (e.g., End call)
 * @param onClick Click handler
 * @param modifier Modifier for the button
 * @param size Button size (default 56dp)
 * @param enabled Whether the button is enabled
 * @param contentDescription Accessibility description
 */
@Composable
fun CallControlButton(
    icon: ImageVector,
    label: String,
    isActive: Boolean = false,
    isDestructive: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    enabled: Boolean = true,
    contentDescription: String? = label
) {
    // The destructive flag is checked first, so it wins over active. A button with both flags set
    // still gets the error background, and the default state uses surfaceVariant.
    val backgroundColor = when {
        isDestructive -> MaterialTheme.colorScheme.error
        isActive -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.surfaceVariant
    }

    // Each tint here is the "on" color of the background chosen above, in the same order, so the
    // icon keeps its contrast in every state.
    val iconTint = when {
        isDestructive -> MaterialTheme.colorScheme.onError
        isActive -> MaterialTheme.colorScheme.onPrimary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    // The same alpha is applied to the background, the icon tint and the label color. A disabled
    // button therefore fades evenly to half opacity instead of switching colors.
    val alpha = if (enabled) 1f else 0.5f

    // The modifier passed in by the caller goes on the outer column, so any size or padding it
    // sets covers the circle and the label together.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The circle is clipped before the background is drawn, which keeps both the fill and the
        // click ripple round.
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(backgroundColor.copy(alpha = alpha))
                .then(
                    if (enabled) {
                        // Click handling and the Button role are attached only when enabled. A
                        // disabled button never calls onClick and is not announced as a button.
                        Modifier
                            .clickable(onClick = onClick)
                            .semantics { role = Role.Button }
                    } else {
                        // With an empty Modifier the disabled circle only draws; it takes no
                        // input.
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon is half the circle's size: 56dp gives 28dp and 64dp gives 32dp.
            // contentDescription defaults to the label, so an empty label also gives an empty
            // description unless one is passed.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(size * 0.5f),
                tint = iconTint.copy(alpha = alpha)
            )
        }

        // An empty label leaves out the Text and its 4dp top gap, so the column is only as tall as
        // the circle.
        if (label.isNotEmpty()) {
            Text(
                text = label,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Large end call button
 *
 * @param onClick Click handler
 * @param modifier Modifier for the button
 * @param label Button label (default "End")
 */
@Composable
fun EndCallButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "End"
) {
    // Fixes the destructive flag and the 64dp size and passes the rest through. The result is an
    // error-colored circle with a 32dp icon; it always stays enabled and can't be toggled.
    CallControlButton(
        icon = Icons.Default.CallEnd,
        label = label,
        isDestructive = true,
        onClick = onClick,
        modifier = modifier,
        size = 64.dp
    )
}

// Previews

@Preview(showBackground = true)
@Composable
private fun CallControlButtonPreview() {
    PRVCTheme {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This is the default state, with a surfaceVariant background and an onSurfaceVariant
            // icon.
            CallControlButton(
                icon = Icons.Default.Mic,
                label = "Mute",
                onClick = {}
            )

            CallControlButton(
                icon = Icons.Default.MicOff,
                label = "Unmute",
                isActive = true,
                onClick = {}
            )
        }
    }
}

/**
 * This preview shows only the active state, using the primary background.
 */
@Preview(showBackground = true)
@Composable
private fun CallControlButtonActivePreview() {
    PRVCTheme {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            CallControlButton(
                icon = Icons.Default.VolumeUp,
                label = "Speaker",
                isActive = true,
                onClick = {}
            )

            CallControlButton(
                icon = Icons.Default.Pause,
                label = "Hold",
                isActive = true,
                onClick = {}
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun CallControlButtonDestructivePreview() {
    PRVCTheme {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The wrapper and the direct call below use the same arguments, so the two buttons
            // should render the same.
            EndCallButton(onClick = {})
            CallControlButton(
                icon = Icons.Default.CallEnd,
                label = "End",
                isDestructive = true,
                onClick = {},
                size = 64.dp
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun CallControlButtonDisabledPreview() {
    PRVCTheme {
        // The disabled state is drawn at 0.5 alpha and has no click handler.
        CallControlButton(
            icon = Icons.Default.Mic,
            label = "Mute",
            enabled = false,
            onClick = {}
        )
    }
}
