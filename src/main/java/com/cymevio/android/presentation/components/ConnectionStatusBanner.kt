/*
 * Shows a full-width coloured strip describing the connection state. It expands vertically into
 * view when the state leaves CONNECTED and shrinks away when the state returns to it. Each state
 * maps to a StatusConfig holding background, content colour, icon and localised message. The row
 * then draws a small spinner for CONNECTING, or the state's icon otherwise, followed by the
 * message. Three previews render each state under the app theme.
 */
package com.cymevio.android.presentation.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.cymevio.android.R
import com.cymevio.android.presentation.screens.home.ConnectionStatus
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Connection status banner that animates in/out based on status.
 * It is hidden while connected.
 *
 * @param status Current connection status
 * @param modifier Modifier for the banner container
 */
@Composable
fun ConnectionStatusBanner(
    status: ConnectionStatus,
    modifier: Modifier = Modifier
) {
    // Visibility depends only on the status. Any non-CONNECTED value shows the banner, so adding a
    // new enum value makes it visible by default.
    AnimatedVisibility(
        visible = status != ConnectionStatus.CONNECTED,
        modifier = modifier,
        enter = expandVertically(),
        exit = shrinkVertically()
    ) {
        val colors = MaterialTheme.prvcColors
        // The when is an expression over the enum, so it must name every value. The content also
        // stays composed while the exit animation runs. After a switch to CONNECTED, this green
        // config is what shows as the strip collapses.
        val statusConfig = when (status) {
            // stringResource is composable, so each config is rebuilt on recomposition and follows
            // locale or configuration changes.
            ConnectionStatus.CONNECTED -> StatusConfig(
                background = colors.onlineGreen,
                content = Color.White,
                icon = Icons.Filled.Cloud,
                message = stringResource(R.string.connection_status_connected)
            )
            ConnectionStatus.CONNECTING -> StatusConfig(
                background = colors.warningOrange,
                content = Color.White,
                icon = Icons.Filled.CloudSync,
                message = stringResource(R.string.connection_status_connecting)
            )
            ConnectionStatus.DISCONNECTED -> StatusConfig(
                background = colors.errorBannerRed,
                content = Color.White,
                icon = Icons.Filled.CloudOff,
                message = stringResource(R.string.connection_status_disconnected)
            )
        }

        // The 8dp vertical padding plus the 16dp indicator gives a row of at least 32dp, unless
        // the text line is taller.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(statusConfig.background)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For connecting state, show a spinning progress indicator;
            // otherwise show the status icon.
            if (status == ConnectionStatus.CONNECTING) {
                // The spinner is indeterminate and uses the same 16dp size as the icon, so the row
                // keeps its height when switching between CONNECTING and another state.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = statusConfig.content,
                    strokeWidth = 2.dp
                )
            } else {
                // The description is null because the adjacent Text already states the status.
                // Screen readers would otherwise announce it twice.
                Icon(
                    statusConfig.icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = statusConfig.content
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = statusConfig.message,
                color = statusConfig.content,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Groups the per-state visuals so the Row below is written once instead of once per state.
 */
private data class StatusConfig(
    val background: Color,
    val content: Color,
    val icon: ImageVector,
    val message: String
)

// Previews
@Preview(name = "Connection Status Connected", showBackground = true)
@Composable
private fun ConnectionStatusBannerConnectedPreview() {
    PRVCTheme {
        Column {
            // The banner renders nothing here because its visible flag is false for CONNECTED.
            ConnectionStatusBanner(status = ConnectionStatus.CONNECTED)
            // A Spacer with 16dp padding on every side occupies 32dp in both directions.
            Spacer(modifier = Modifier.padding(16.dp))
            Text("Banner should be hidden when connected")
        }
    }
}

@Preview(name = "Connection Status Connecting", showBackground = true)
@Composable
private fun ConnectionStatusBannerConnectingPreview() {
    PRVCTheme {
        ConnectionStatusBanner(status = ConnectionStatus.CONNECTING)
    }
}

@Preview(name = "Connection Status Disconnected", showBackground = true)
@Composable
private fun ConnectionStatusBannerDisconnectedPreview() {
    PRVCTheme {
        ConnectionStatusBanner(status = ConnectionStatus.DISCONNECTED)
    }
}
