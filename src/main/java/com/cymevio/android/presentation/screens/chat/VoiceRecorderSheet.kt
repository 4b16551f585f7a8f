/*
 * Shows a full-screen voice recording dialog driven by a Hilt-provided VoiceRecorderViewModel,
 * whose uiState flow is collected with lifecycle awareness. VoiceRecorderSheet owns the dialog,
 * the microphone permission launcher and the permission-denied alert, and it passes the state
 * holder and callbacks down to VoiceRecorderSheetContent. The internal composables here (top bar,
 * timer, waveform, record button, action buttons) hold no recorder state of their own and only
 * render the plain values and lambdas they are given. Waveform bar heights and colours are pure
 * functions of bar index, input level and elapsed time, so each recomposition with a new time or
 * level redraws the whole waveform. Elapsed time is shown as minutes, seconds and tenths.
 */
package com.cymevio.android.presentation.screens.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.R
import com.cymevio.android.domain.model.MediaLocation
import com.cymevio.android.presentation.components.ChatGradientBackground
import com.cymevio.android.presentation.components.GlassSurface
import com.cymevio.android.presentation.theme.ChatColors
import com.cymevio.android.presentation.theme.ChatDesign
import com.cymevio.android.presentation.theme.prvcColors
import kotlin.math.abs
import kotlin.math.sin

/**
 * Entry point for the recorder: callers toggle isVisible, receive the finished MediaLocation
 * through onSend, and get onDismiss when the user leaves without sending.
 */
@Composable
fun VoiceRecorderSheet(
    isVisible: Boolean,
    onSend: (MediaLocation) -> Unit,
    onDismiss: () -> Unit
) {
    // Returning before anything else means a hidden sheet composes nothing: no ViewModel lookup,
    // no state collection, no permission launcher and no dialog.
    if (!isVisible) return

    val context = LocalContext.current
    val viewModel: VoiceRecorderViewModel = hiltViewModel()
    // The State object is kept alongside the delegated value because the content composable
    // receives the holder and reads it itself, while this function only reads permissionDenied
    // through the delegate.
    val uiStateDelegate = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateDelegate

    // Runtime permission launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        viewModel.onPermissionResult(isGranted)
    }

    // Back press runs onDismissRequest, which cancels any recording before notifying the caller;
    // outside taps are disabled, so only back or the content's own controls can close the sheet.
    Dialog(
        onDismissRequest = {
            viewModel.cancelRecording()
            onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    ) {
        ChatGradientBackground {
            // The content receives the raw onDismiss, without the cancelRecording call that the
            // dialog's own dismiss path adds.
            VoiceRecorderSheetContent(
                viewModel = viewModel,
                onDismiss = onDismiss,
                uiStateDelegate = uiStateDelegate,
                context = context,
                permissionLauncher = permissionLauncher,
                onSend = onSend,
            )
        }
    }

    // The alert is composed next to the Dialog rather than inside it, and it appears whenever the
    // ViewModel reports permissionDenied; both buttons call dismissPermissionAlert before doing
    // anything else.
    if (uiState.permissionDenied) {
        PermissionDeniedAlert(
            onSettings = {
                viewModel.dismissPermissionAlert()
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // A "package" URI carrying this app's package name makes the app-details
                    // settings screen open on this app, where microphone access can be granted;
                    // unlike Cancel, this path leaves the sheet open.
                    data = Uri.fromParts("package", context.packageName, null)
                }
                context.startActivity(intent)
            },
            onCancel = {
                viewModel.dismissPermissionAlert()
                onDismiss()
            }
        )
    }
}

// Top bar with title
@Composable
internal fun TopBar(
    onCancel: () -> Unit
) {
    // A Box lets the cancel button and the title overlap, so the title stays centred across the
    // full width whatever the button's width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        TextButton(
            onClick = onCancel,
            modifier = Modifier.align(Alignment.CenterStart)
        ) {
            Text(
                text = stringResource(R.string.voice_recorder_cancel),
                color = MaterialTheme.prvcColors.textSecondary,
                fontSize = 17.sp
            )
        }

        Text(
            text = stringResource(R.string.voice_recorder_title),
            modifier = Modifier.align(Alignment.Center),
            color = MaterialTheme.prvcColors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// Timer and status text
@Composable
internal fun TimerDisplay(
    recordingTimeMs: Long,
    isRecording: Boolean,
    hasRecording: Boolean
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Recording time in large monospaced digits
        Text(
            text = formatRecordingTime(recordingTimeMs),
            color = MaterialTheme.prvcColors.textPrimary,
            fontSize = 36.sp,
            fontWeight = FontWeight.Thin,
            fontFamily = FontFamily.Monospace
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Status indicator
        Crossfade(
            targetState = when {
                // The order of the branches matters: if isRecording and hasRecording are both
                // true, the live indicator wins over the preview text.
                isRecording -> RecorderStatus.RECORDING
                hasRecording -> RecorderStatus.PREVIEW
                else -> RecorderStatus.IDLE
            },
            label = "status_crossfade"
        ) { status ->
            when (status) {
                RecorderStatus.RECORDING -> RecordingIndicator()
                RecorderStatus.PREVIEW -> StatusText(stringResource(R.string.voice_recorder_preview))
                RecorderStatus.IDLE -> StatusText(stringResource(R.string.voice_recorder_tap_to_start))
            }
        }
    }
}

@Composable
private fun RecordingIndicator() {
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Alpha runs from 0.3 to 1.0 over 800 ms and then back again, so one full pulse of the red dot
    // takes 1.6 seconds.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(800),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_alpha"
    )

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Canvas(modifier = Modifier.size(8.dp)) {
            // Half the smaller side as the radius makes the dot fill the 8 dp canvas exactly.
            drawCircle(
                color = Color.Red,
                radius = size.minDimension / 2,
                alpha = pulseAlpha
            )
        }
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = stringResource(R.string.voice_recorder_recording),
            color = MaterialTheme.prvcColors.textSecondary,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun StatusText(text: String) {
    Text(
        text = text,
        color = MaterialTheme.prvcColors.textSecondary,
        fontSize = 12.sp
    )
}

// Waveform visualization
@Composable
internal fun WaveformVisualizer(
    isRecording: Boolean,
    currentLevel: Float,
    recordingTimeMs: Long
) {
    // With 40 bars the indices run 0 to 39 and the centre used by the height and colour helpers is
    // 20.0, so bar 20 is the tallest and brightest.
    val barCount = 40
    val maxBarHeight = ChatDesign.Recorder.waveformHeight
    val idleBarColor = MaterialTheme.prvcColors.textPrimary.copy(alpha = 0.15f)

    GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 20.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            repeat(barCount) { index ->
                if (index > 0) {
                    // The spacer is added before every bar except the first, giving 39 gaps
                    // between 40 bars.
                    Spacer(modifier = Modifier.width(ChatDesign.Recorder.waveformBarSpacing))
                }
                // Calculate bar height with symmetrical sine wave
                val barHeight = waveformBarHeight(
                    index = index,
                    barCount = barCount,
                    isRecording = isRecording,
                    level = currentLevel,
                    recordingTimeMs = recordingTimeMs,
                    maxHeightDp = maxBarHeight.value
                )
                // The idle colour is resolved once outside the loop and reused for every bar while
                // not recording.
                val barColor = waveformBarColor(index, barCount, isRecording, idleBarColor)

                Box(
                    modifier = Modifier
                        .width(ChatDesign.Recorder.waveformBarWidth)
                        .height(barHeight.dp)
                        .clip(RoundedCornerShape(ChatDesign.Recorder.waveformBarWidth / 2))
                        .background(barColor)
                )
            }
        }
    }
}

/**
 * Returns a bar height in dp: 4 when idle, otherwise 4 plus a share of the remaining range set by
 * level, the bar's distance from the centre and a time-varying factor between 0.4 and 1.0. No
 * clamp is applied, so the height reaches maxHeightDp only for the centre bar with level 1 and
 * factor 1, and a level above 1 would go past it.
 */
private fun waveformBarHeight(
    index: Int,
    barCount: Int,
    isRecording: Boolean,
    level: Float,
    recordingTimeMs: Long,
    maxHeightDp: Float
): Float {
    val baseHeight = 4f
    if (!isRecording) return baseHeight

    val center = barCount / 2.0
    // Distance is normalised to 0 at the centre; index 0 gives 1.0 but index 39 gives 0.95, so the
    // two ends differ slightly.
    val distanceFromCenter = abs(index - center) / center
    val range = maxHeightDp - baseHeight

    // Symmetric sine phase from center, with pseudo-noise
    val timePhase = recordingTimeMs / 1000.0
    // The phase moves by 6 radians per second of recording and by 0.8 radians per bar, so the
    // ripple travels across the bars as time advances; sin times 0.3 plus 0.7 keeps the factor
    // within 0.4 to 1.0.
    val noise = sin(index * 0.8 + timePhase * 6.0) * 0.3 + 0.7

    // Example with level 0.5 at index 10 and a factor of 1: distance 0.5 gives a centre weight of
    // 0.7, so the height is range × 0.35 + 4.
    return (range * level * (1.0 - distanceFromCenter * 0.6) * noise).toFloat() + baseHeight
}

/**
 * While recording, alpha falls linearly from 1.0 at the centre bar to 0.5 at index 0, tinting the
 * online-indicator colour; when idle the given default colour is returned unchanged.
 */
private fun waveformBarColor(
    index: Int,
    barCount: Int,
    isRecording: Boolean,
    defaultColor: Color
): Color {
    if (!isRecording) return defaultColor

    val center = barCount / 2.0
    val distanceFromCenter = abs(index - center) / center
    val alpha = (1.0 - distanceFromCenter * 0.5).toFloat()
    return ChatColors.onlineIndicator.copy(alpha = alpha)
}

// Record button
@Composable
internal fun RecordButton(
    isRecording: Boolean,
    hasRecording: Boolean,
    onToggleRecording: () -> Unit
) {
    // The ring is the only part of the button that turns red; the inner shape stays white in both
    // states.
    val ringColor = if (isRecording) {
        Color.Red.copy(alpha = 0.6f)
    } else {
        MaterialTheme.prvcColors.textPrimary.copy(alpha = 0.3f)
    }

    // The start or stop string is used as the click label for accessibility services, while the
    // icon itself is given no description.
    val contentDescription = if (isRecording) {
        stringResource(R.string.voice_recorder_stop)
    } else {
        stringResource(R.string.voice_recorder_start)
    }

    // Clipping to a circle before clickable keeps the press ripple inside the round button.
    Box(
        modifier = Modifier
            .size(ChatDesign.Recorder.buttonOuter)
            .clip(CircleShape)
            .clickable(
                onClickLabel = contentDescription,
                onClick = onToggleRecording
            ),
        contentAlignment = Alignment.Center
    ) {
        // Glass background
        GlassSurface(
            modifier = Modifier.size(ChatDesign.Recorder.buttonOuter),
            cornerRadius = ChatDesign.Recorder.buttonOuter / 2
        ) {}

        // Ring — red while recording
        Canvas(modifier = Modifier.size(ChatDesign.Recorder.buttonOuter)) {
            // The stroke is drawn centred on the circle's path, so shrinking the radius by half
            // the stroke width keeps the whole ring inside the canvas instead of cutting it at the
            // edges.
            drawCircle(
                color = ringColor,
                radius = (size.minDimension / 2) - ChatDesign.Recorder.ringStrokeWidth.toPx() / 2,
                style = (Stroke(width = ChatDesign.Recorder.ringStrokeWidth.toPx()))
            )
        }

        // Inner shape — morphs between mic (inviting) and square (stop)
        Crossfade(
            targetState = isRecording,
            label = "record_button_crossfade"
        ) { recording ->
            if (recording) {
                // Square stop icon (white on red scheme)
                Box(
                    modifier = Modifier
                        .size(ChatDesign.Recorder.stopSquareSize)
                        .clip(RoundedCornerShape(ChatDesign.Recorder.stopSquareRadius))
                        .background(Color.White)
                )
            } else {
                // Mic icon
                androidx.compose.material3.Icon(
                    imageVector = Icons.Default.Mic,
                    contentDescription = null,
                    modifier = Modifier.size(ChatDesign.Recorder.stopSquareSize),
                    tint = Color.White
                )
            }
        }
    }
}

// Discard and send buttons
@Composable
internal fun ActionButtons(
    canSend: Boolean,
    onDiscard: () -> Unit,
    onSend: () -> Unit
) {
    // Both pills take weight 1, so they split the row equally after the 16 dp gap; Discard is
    // always clickable, whatever canSend says.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Discard — glass pill
        GlassSurface(
            modifier = Modifier
                .weight(1f)
                .height(ChatDesign.Recorder.actionButtonHeight)
                .clickable(onClick = onDiscard),
            cornerRadius = ChatDesign.Recorder.actionCornerRadius
        ) {
            Text(
                text = stringResource(R.string.voice_recorder_discard),
                modifier = Modifier.align(Alignment.Center),
                color = MaterialTheme.prvcColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Send — blue pill, dimmed and not clickable until there is a recording
        val sendAlpha = if (canSend) 1f else 0.4f
        // The same 0.4 factor dims the background, icon and label together, and the clickable
        // modifier is added only when canSend is true, so a dimmed Send ignores taps.
        val contentColor = if (canSend) Color.White else Color.White.copy(alpha = 0.4f)

        Box(
            modifier = Modifier
                .weight(1f)
                .height(ChatDesign.Recorder.actionButtonHeight)
                .clip(RoundedCornerShape(ChatDesign.Recorder.actionCornerRadius))
                .background(
                    ChatColors.outgoingBubble.copy(alpha = sendAlpha)
                )
                .then(
                    if (canSend) Modifier.clickable(onClick = onSend) else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Default.ArrowUpward,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = contentColor
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = stringResource(R.string.voice_recorder_send),
                    color = contentColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

// Permission denied alert
@Composable
private fun PermissionDeniedAlert(
    onSettings: () -> Unit,
    onCancel: () -> Unit
) {
    // A tap outside or back on the alert goes to onCancel, so it also closes the whole sheet
    // rather than only the alert.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onSettings) {
                Text(stringResource(R.string.voice_recorder_permission_settings))
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.voice_recorder_permission_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.voice_recorder_permission_title))
        },
        text = {
            Text(stringResource(R.string.voice_recorder_permission_message))
        }
    )
}

// Time formatting: 00:00.0 (mm:ss.t)
private fun formatRecordingTime(totalMs: Long): String {
    // Integer division truncates, so 99 ms still shows 00:00.0. Example: 125,437 ms gives 1254
    // tenths, which is 2 minutes, (1254 % 600) / 10 = 5 seconds and 4 tenths, shown as "02:05.4".
    val totalTenths = (totalMs / 100).toInt()
    val minutes = totalTenths / 600
    val seconds = (totalTenths % 600) / 10
    val tenths = totalTenths % 10
    // Minutes are not capped at 59, so a recording of 100 minutes or more simply widens the
    // minutes field.
    return String.format("%02d:%02d.%d", minutes, seconds, tenths)
}
