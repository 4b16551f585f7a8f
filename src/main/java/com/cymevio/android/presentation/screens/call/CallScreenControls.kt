/*
 * Building blocks of the call screen: the header, a placeholder for missing remote video, the
 * incoming-call answer row and the in-call control panel. Each takes plain values or CallUiState
 * plus callbacks and keeps no state, so the screen decides which pieces appear and what taps do.
 * The buttons come from the shared CallControlButton and EndCallButton components. The only logic
 * here maps ConnectionQuality to a dot colour, and flags such as isMuted and isVideoEnabled to
 * icons, labels and which buttons show.
 */
package com.cymevio.android.presentation.screens.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cymevio.android.domain.model.ConnectionQuality
import com.cymevio.android.presentation.components.CallAvatarPlaceholder
import com.cymevio.android.presentation.components.CallControlButton
import com.cymevio.android.presentation.components.EndCallButton

/**
 * Contact name and call status at the top of the call screen. While connecting or ringing a small
 * spinner precedes the status; once the call runs, the timer is followed by the link quality.
 */
@Composable
internal fun CallHeader(
    contactName: String,
    statusText: String,
    isConnecting: Boolean,
    connectionQuality: ConnectionQuality,
    showTimer: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The horizontal padding keeps a long name clear of the screen edges before it ellipsizes
        // on its single line.
        Text(
            text = contactName,
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // isConnecting only adds the spinner and its gap. statusText shows in every state, so
            // the caller supplies the right text for each one.
            if (isConnecting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = Color.White.copy(alpha = 0.8f),
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = statusText,
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The quality dot and label depend on showTimer alone. If showTimer and isConnecting
            // are both true, the spinner, status and quality all show in one row.
            if (showTimer) {
                Spacer(modifier = Modifier.width(12.dp))
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(qualityColor(connectionQuality), CircleShape)
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = connectionQuality.displayText,
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The when has no else branch, so it covers every ConnectionQuality constant; a new constant will
 * not compile until it gets a colour here.
 */
private fun qualityColor(quality: ConnectionQuality): Color = when (quality) {
    ConnectionQuality.EXCELLENT -> Color(0xFF4CAF50)
    ConnectionQuality.GOOD -> Color(0xFF8BC34A)
    ConnectionQuality.POOR -> Color(0xFFFFC107)
    ConnectionQuality.CRITICAL -> Color(0xFFF44336)
}

/**
 * Shown instead of the remote video while the other side sends none: the contact's avatar on a
 * dark gradient.
 */
@Composable
internal fun RemoteVideoPlaceholder(uiState: CallUiState) {
    // The placeholder fills the space it is given and centres the avatar on the gradient. It reads
    // only contactName from uiState.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color(0xFF1C1C28), Color(0xFF0A0A10))
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        CallAvatarPlaceholder(contactName = uiState.contactName)
    }
}

/** Accept and decline buttons of a ringing incoming call. */
@Composable
internal fun IncomingCallControls(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // SpaceEvenly gives equal gaps around the two 64 dp buttons. Decline comes first in the row,
    // accept second.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decline is styled through isDestructive and accept through isActive; both looks come
        // from CallControlButton.
        CallControlButton(
            icon = Icons.Default.CallEnd,
            label = "Decline",
            isDestructive = true,
            onClick = onDecline,
            size = 64.dp,
        )
        CallControlButton(
            icon = Icons.Default.Call,
            label = "Accept",
            isActive = true,
            onClick = onAccept,
            size = 64.dp,
        )
    }
}

/**
 * In-call controls: mute, speaker, camera on/off, camera flip (while the camera is on) and
 * picture-in-picture (while the call may present it), with the end-call button below.
 */
@Composable
internal fun CallControls(
    uiState: CallUiState,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleVideo: () -> Unit,
    onSwitchCamera: () -> Unit,
    onEndCall: () -> Unit,
    canPresentPip: Boolean,
    onEnterPip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // isActive follows isMuted, so the mute button is highlighted while muted. The label
            // names the action a tap will perform.
            CallControlButton(
                icon = if (uiState.isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                label = if (uiState.isMuted) "Unmute" else "Mute",
                isActive = uiState.isMuted,
                onClick = onToggleMute,
            )
            CallControlButton(
                icon = Icons.Default.VolumeUp,
                label = "Speaker",
                isActive = uiState.isSpeakerOn,
                onClick = onToggleSpeaker,
            )
            CallControlButton(
                icon = if (uiState.isVideoEnabled) Icons.Default.Videocam else Icons.Default.VideocamOff,
                label = "Video",
                isActive = uiState.isVideoEnabled,
                onClick = onToggleVideo,
            )
            // The row grows with state. Mute, speaker and video are always there; video on adds
            // Flip, and canPresentPip adds PiP. With both, the row has five buttons.
            if (uiState.isVideoEnabled) {
                CallControlButton(
                    icon = Icons.Default.Cameraswitch,
                    label = "Flip",
                    onClick = onSwitchCamera,
                )
            }
            // Unlike the other buttons, PiP depends on a separate parameter rather than a field of
            // uiState.
            if (canPresentPip) {
                CallControlButton(
                    icon = Icons.Default.PictureInPictureAlt,
                    label = "PiP",
                    onClick = onEnterPip,
                )
            }
        }
        // The end-call button sits under the row and shows in every state.
        Spacer(modifier = Modifier.height(24.dp))
        EndCallButton(onClick = onEndCall)
    }
}
