/*
 * Call screen composable that collects the CallViewModel's state flows in a lifecycle-aware way
 * and hands them, together with the ViewModel's action methods, to CallScreenBoxContent, which
 * draws inside a full-size black box. Two effects decide when to leave the screen. One reacts to
 * the call status reaching ENDED. The other reacts to an unavailable-call reason by showing a
 * toast and clearing the event before leaving. A disposable effect sets the window's
 * keep-screen-on flag.
 */
package com.cymevio.android

import android.app.Activity
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.domain.model.CallStatus
import com.cymevio.android.presentation.screens.call.CallScreenBoxContent
import com.cymevio.android.presentation.screens.call.CallViewModel
import com.cymevio.android.presentation.screens.call.KeepScreenOnDisposable
import com.cymevio.android.service.call.UnavailableCallReason

/**
 * The call screen [CallActivity] shows: remote video full screen, the local preview, the header
 * and the controls ([CallScreenBoxContent]), all driven by [CallViewModel].
 *
 * [onCallEnded] runs once the call has ended, failed to start or was refused as unavailable.
 */
@Composable
fun MainCallPage(
    onCallEnded: () -> Unit,
    viewModel: CallViewModel = hiltViewModel(),
) {
    // Each collection pauses while the lifecycle is below STARTED, so a stopped screen does not
    // recompose for call updates.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val remoteVideoTrack by viewModel.remoteVideoTrack.collectAsStateWithLifecycle()
    val localVideoTrack by viewModel.localVideoTrack.collectAsStateWithLifecycle()
    val connectionQuality by viewModel.connectionQuality.collectAsStateWithLifecycle()
    val pipEligibility by viewModel.pipEligibility.collectAsStateWithLifecycle()
    val isInPipMode by viewModel.isInPipMode.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Read once and remembered, so recompositions pass the same EGL context to the video
    // renderers.
    val eglContext = remember { viewModel.eglContext }

    // The display stays on while the call screen is shown.
    val window = (context as? Activity)?.window
    // Keyed on the window, so the flag is applied again if the window changes, and the returned
    // disposable runs when the effect leaves.
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(window)
    }

    // Keyed on the status, so onCallEnded fires when the status changes to ENDED, not on every
    // recomposition.
    LaunchedEffect(uiState.callStatus) {
        if (uiState.callStatus == CallStatus.ENDED) onCallEnded()
    }

    // A refused outgoing call never leaves IDLE: say why and close the screen.
    LaunchedEffect(uiState.unavailableEvent) {
        // A null event returns at once. For example, an idle screen with no refusal shows nothing
        // and stays open.
        val reason = uiState.unavailableEvent ?: return@LaunchedEffect
        val message = when (reason) {
            UnavailableCallReason.UNVERIFIED -> "Calls need a verified contact"
            UnavailableCallReason.OFFLINE -> "Contact is offline"
            UnavailableCallReason.UNKNOWN -> "Contact is unavailable"
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        // The event is cleared before leaving, so the same reason is not toasted again if this
        // effect restarts.
        viewModel.clearUnavailableEvent()
        onCallEnded()
    }

    // CallScreenBoxContent returns a function that takes the box scope, so the content can size
    // itself from the constraints.
    val content = CallScreenBoxContent(
        uiState = uiState,
        remoteVideoTrack = remoteVideoTrack,
        eglContext = eglContext,
        onRemoteVideoBoundsChanged = viewModel::onRemoteVideoBoundsChanged,
        isInPipMode = isInPipMode,
        localVideoTrack = localVideoTrack,
        isRinging = uiState.isRinging,
        connectionQuality = connectionQuality,
        onSwitchCamera = viewModel::onSwitchCamera,
        onAcceptCall = viewModel::onAcceptCall,
        onDeclineCall = viewModel::onDeclineCall,
        onToggleMute = viewModel::onToggleMute,
        onToggleSpeaker = viewModel::onToggleSpeaker,
        onToggleVideo = viewModel::onToggleVideo,
        onEndCall = viewModel::onEndCall,
        canPresentPip = pipEligibility.canPresent,
        onEnterPip = viewModel::onEnterPip,
    )
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Passes the BoxWithConstraints scope, which gives the content the available width and
        // height.
        content(this)
    }
}
