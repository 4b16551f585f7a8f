/*
 * Draws a full-screen voice recording sheet from VoiceRecorderUiState and sends taps back to the
 * view model and the caller's callbacks. State flows one way: uiStateDelegate feeds the timer, the
 * error text, the waveform and the buttons. Actions go out through VoiceRecorderViewModel methods.
 * The record button checks RECORD_AUDIO at tap time and uses the caller's permissionLauncher when
 * it is missing. Cancel and discard both call cancelRecording before onDismiss. Send finds a
 * MediaLocation, passes it to onSend, then calls onSendComplete and onDismiss in that order.
 */
package com.cymevio.android.presentation.screens.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.cymevio.android.domain.model.MediaLocation

/**
 * Content of the voice recorder sheet.
 * Observes the recorder UI state and delegates user actions to the ViewModel or the caller.
 */
@Composable
internal fun VoiceRecorderSheetContent(
    viewModel: VoiceRecorderViewModel,
    onDismiss: () -> Unit,
    uiStateDelegate: State<VoiceRecorderUiState>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onSend: (MediaLocation) -> Unit
) {
    // Read through the state on every access so click handlers see the current values.
    val uiState by uiStateDelegate

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(bottom = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The view model is told to cancel before the sheet is dismissed, the same order that
        // discard uses below.
        TopBar(
            onCancel = {
                viewModel.cancelRecording()
                onDismiss()
            }
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // This weighted spacer and the one before ActionButtons split the leftover height
            // equally, so the timer, waveform and record button sit centred in the middle area.
            Spacer(modifier = Modifier.weight(1f))

            TimerDisplay(
                recordingTimeMs = uiState.recordingTimeMs,
                isRecording = uiState.isRecording,
                hasRecording = uiState.hasRecording
            )

            // The error line and its 8 dp gap appear only when uiState.error is non-null.
            uiState.error?.let { error ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = error,
                    color = Color(0xFFE57373),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Spacer(modifier = Modifier.height(32.dp))

            WaveformVisualizer(
                isRecording = uiState.isRecording,
                currentLevel = uiState.currentLevel,
                recordingTimeMs = uiState.recordingTimeMs
            )

            Spacer(modifier = Modifier.height(32.dp))

            // The handler reads uiState at tap time, so a tap during recording stops it and any
            // other tap tries to start one.
            RecordButton(
                isRecording = uiState.isRecording,
                hasRecording = uiState.hasRecording,
                onToggleRecording = {
                    if (uiState.isRecording) {
                        viewModel.stopRecording()
                    } else {
                        // The permission is checked on every tap rather than once, so a grant made
                        // while the sheet is open counts on the next tap.
                        val hasPermission = ContextCompat.checkSelfPermission(
                            context, Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                        if (hasPermission) {
                            // If a take already exists (hasRecording), the tap calls
                            // restartRecording instead of startRecording.
                            if (uiState.hasRecording) viewModel.restartRecording()
                            else viewModel.startRecording()
                        } else {
                            // Without the permission this click only launches the request and
                            // starts nothing itself.
                            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }
            )

            Spacer(modifier = Modifier.weight(1f))

            // canSend needs a take, finished or in progress, and a positive duration. For example,
            // isRecording true with recordingTimeMs 0 gives false. When sending during recording,
            // the location comes from stopRecordingAndGetLocation rather than from state. A null
            // location skips onSend, but onSendComplete and onDismiss still run.
            ActionButtons(
                canSend = (uiState.hasRecording || uiState.isRecording) && uiState.recordingTimeMs > 0,
                onDiscard = {
                    viewModel.cancelRecording()
                    onDismiss()
                },
                onSend = {
                    val location = if (uiState.isRecording)
                        viewModel.stopRecordingAndGetLocation()
                    else
                        uiState.recordedFileLocation
                    location?.let { onSend(it) }
                    viewModel.onSendComplete()
                    onDismiss()
                }
            )

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
