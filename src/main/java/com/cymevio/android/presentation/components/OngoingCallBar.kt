/*
 * Shows a green bar across the top of the screen that reflects call state from
 * OngoingCallBarViewModel and sends the user's actions back to it. Four flows are collected and
 * combined into one visibility flag, and the bar expands in and shrinks out as that flag changes.
 * A tap on the bar first calls requestReturnToCall on the view model and then runs onReturnToCall.
 * Mute and end call go straight to the view model. The label and the mute icon read the same
 * callState snapshot that decides visibility.
 */
package com.cymevio.android.presentation.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.presentation.screens.call.OngoingCallBarViewModel

/**
 * Bar over the main screen while a call runs without its call screen in front (minimized, in
 * picture-in-picture, or the call screen closed). Tapping it returns to the call; it also mutes
 * and hangs up.
 *
 * @param onReturnToCall opens the call screen again.
 */
@Composable
fun OngoingCallBar(
    onReturnToCall: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: OngoingCallBarViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // bar does not update in the background.
    val callState by viewModel.callState.collectAsStateWithLifecycle()
    val callMinimized by viewModel.callMinimized.collectAsStateWithLifecycle()
    val isInPipMode by viewModel.isInPipMode.collectAsStateWithLifecycle()
    val callActivityAlive by viewModel.callActivityAlive.collectAsStateWithLifecycle()

    // Example: an active call that is minimized shows the bar. An active call that is not
    // minimized, not in picture-in-picture and has its call activity alive hides it, since the
    // call screen is in front. An inactive call hides it whatever the other flags say.
    val visible = callState.isActive && (callMinimized || isInPipMode || !callActivityAlive)

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = expandVertically(),
        exit = shrinkVertically(),
    ) {
        // statusBarsPadding comes after background, so the green fill reaches under the status bar
        // while the content stays below it. clickable comes before the inner padding, so the
        // padded area takes taps too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF2E7D32))
                .statusBarsPadding()
                .clickable {
                    // The view model is told first, then the caller's navigation callback runs.
                    viewModel.requestReturnToCall()
                    onReturnToCall()
                }
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.Call,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(18.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Example: name "Contact", connected, duration "01:23" gives "Contact  ·  01:23".
            // While not connected, takeIf yields null and listOfNotNull drops it, leaving the name
            // alone. A null name falls back to "Ongoing call".
            Text(
                text = listOfNotNull(
                    callState.remoteDisplayName ?: "Ongoing call",
                    callState.formattedDuration.takeIf { callState.isConnected },
                ).joinToString("  ·  "),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The icon and its description show the current mute state, and a tap toggles it
            // through the view model.
            IconButton(onClick = viewModel::onToggleMute) {
                Icon(
                    imageVector = if (callState.isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                    contentDescription = if (callState.isMuted) "Unmute" else "Mute",
                    tint = Color.White,
                )
            }
            IconButton(onClick = viewModel::onEndCall) {
                Icon(
                    imageVector = Icons.Default.CallEnd,
                    contentDescription = "End call",
                    tint = Color.White,
                )
            }
        }
    }
}
