/*
 * Builds the call screen's layers inside a BoxWithConstraints. At the bottom is a full-size remote
 * video renderer, with a fading placeholder over it when remote video is off or there is no track.
 * Outside picture-in-picture mode it adds gradients, a header, a draggable local-video inset, and
 * either incoming-call or in-call controls. All state and callbacks are constructor values read by
 * invoke, so showing changed state needs a new instance. The inset's position is an Animatable in
 * pixels; four corner points from the same box size go to snapPipToCorner on start and to
 * handlePipDrag for gestures.
 */
package com.cymevio.android.presentation.screens.call

import android.graphics.Rect
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.cymevio.android.domain.model.CallStatus
import com.cymevio.android.domain.model.ConnectionQuality
import com.cymevio.android.presentation.components.LocalVideoPip
import com.cymevio.android.presentation.components.VideoRenderer

import kotlin.math.roundToInt

import org.webrtc.EglBase
import org.webrtc.VideoTrack

/**
 * Holds one snapshot of call state plus the user-action callbacks; isRinging both swaps the
 * control set and marks the header as connecting.
 */
internal class CallScreenBoxContent(
    private val uiState: CallUiState,
    private val remoteVideoTrack: VideoTrack?,
    private val eglContext: EglBase.Context,
    private val onRemoteVideoBoundsChanged: (Rect) -> Unit,
    private val isInPipMode: Boolean,
    private val localVideoTrack: VideoTrack?,
    private val isRinging: Boolean,
    private val connectionQuality: ConnectionQuality,
    private val onSwitchCamera: () -> Unit,
    private val onAcceptCall: () -> Unit,
    private val onDeclineCall: () -> Unit,
    private val onToggleMute: () -> Unit,
    private val onToggleSpeaker: () -> Unit,
    private val onToggleVideo: () -> Unit,
    private val onEndCall: () -> Unit,
    private val canPresentPip: Boolean,
    private val onEnterPip: () -> Unit
) {
    /**
     * Runs inside the caller's BoxWithConstraintsScope so align and maxWidth resolve against that
     * box; children drawn later stack over earlier ones.
     */
    @Composable
    operator fun invoke(boxWithConstraints: BoxWithConstraintsScope): Unit = with(boxWithConstraints) {
        // PiP drag state
        val density = LocalDensity.current
        // Sizes are turned into pixels because the Animatable, the offset and the snap points all
        // work in pixels.
        val pipWidthPx = with(density) { PIP_WIDTH.toPx() }
        val pipHeightPx = with(density) { PIP_HEIGHT.toPx() }
        val pipMarginPx = with(density) { PIP_PADDING.toPx() }
        val safeTopPx = with(density) { PIP_SAFE_TOP.toPx() }
        val safeBottomPx = with(density) { PIP_SAFE_BOTTOM.toPx() }
        // The box's measured pixel size; the corner points and the start offset are rebuilt
        // whenever either value changes.
        val constraintW = boxWithConstraints.constraints.maxWidth.toFloat()
        val constraintH = boxWithConstraints.constraints.maxHeight.toFloat()
    
        // Corners in order top-left, top-right, bottom-left, bottom-right. With width 1080, height
        // 2340, inset 300x400, margin 40, safe top 100 and safe bottom 500: (40,140), (740,140),
        // (40,1400), (740,1400), since 1080-40-300=740 and 2340-500-40-400=1400.
        val pipSnapPoints = remember(constraintW, constraintH) {
            listOf(
                Offset(pipMarginPx, safeTopPx + pipMarginPx),
                Offset(constraintW - pipMarginPx - pipWidthPx, safeTopPx + pipMarginPx),
                Offset(pipMarginPx, constraintH - safeBottomPx - pipMarginPx - pipHeightPx),
                Offset(constraintW - pipMarginPx - pipWidthPx, constraintH - safeBottomPx - pipMarginPx - pipHeightPx)
            )
        }
        // Starts at the top-right corner, equal to the second snap point; a size change creates a
        // new Animatable, discarding any position the user dragged to.
        val pipAnimatedOffset = remember(constraintW, constraintH) {
            Animatable(
                Offset(constraintW - pipMarginPx - pipWidthPx, safeTopPx + pipMarginPx),
                Offset.VectorConverter
            )
        }
        // Written only by handlePipDrag through the lambda below; while true the inset grows to
        // 105% over 150 ms.
        var isDragging by remember { mutableStateOf(false) }
        val pipVisualScale by animateFloatAsState(
            targetValue = if (isDragging) 1.05f else 1.0f,
            animationSpec = tween(150),
            label = "pip_scale"
        )
        // Fades the inset over 300 ms when the user's own video is turned off; once it reaches
        // exactly 0 the inset leaves composition.
        val pipVisualAlpha by animateFloatAsState(
            targetValue = if (uiState.isVideoEnabled) 1.0f else 0.0f,
            animationSpec = tween(300),
            label = "pip_alpha"
        )
        // Bound to this composition, so animations that the drag handler launches are cancelled
        // when the screen leaves composition.
        val pipDragScope = rememberCoroutineScope()

        // Snap PiP to initial corner position
        LaunchedEffect(pipSnapPoints) {
            // Keyed on the corner list, so it reruns after each size change and aligns the fresh
            // Animatable with the new corners.
            snapPipToCorner(pipAnimatedOffset, pipSnapPoints, pipWidthPx, pipHeightPx)
        }

        // Remote video (full screen background)
        val showRemoteVideo = uiState.isRemoteVideoEnabled && remoteVideoTrack != null

        // Always composed, even with remote video off, so bounds keep reporting; the placeholder
        // covers it instead of removing it.
        VideoRenderer(
            videoTrack = remoteVideoTrack,
            eglContext = eglContext,
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    val bounds = coordinates.boundsInWindow()
                    // Window bounds are truncated to whole pixels with toInt, and this fires on
                    // every positioning pass, so the receiver can get the same Rect repeatedly.
                    onRemoteVideoBoundsChanged(
                        Rect(
                            bounds.left.toInt(),
                            bounds.top.toInt(),
                            bounds.right.toInt(),
                            bounds.bottom.toInt()
                        )
                    )
                },
            mirror = false
        )

        // Placeholder when remote video is disabled or no track
        AnimatedVisibility(
            visible = !showRemoteVideo,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Fades in when remote video is disabled or the track is null.
            RemoteVideoPlaceholder(uiState = uiState)
        }

        // Local video inset while the device is in picture-in-picture mode
        if (isInPipMode && uiState.isVideoEnabled && localVideoTrack != null) {
            // Used only in system PiP mode, where the other overlays are skipped. It is 30% of the
            // box width with width/height 0.75, so a 200 dp box gives 60x80 dp. It is mirrored
            // because it shows the user's own camera.
            LocalVideoPip(
                videoTrack = localVideoTrack,
                eglContext = eglContext,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .width(maxWidth * 0.3f)
                    .aspectRatio(0.75f),
                mirror = true
            )
        }

        // Overlays (Header, Controls, PiP window) - Hidden if device is currently in PiP mode
        if (!isInPipMode) {
            // Gradient overlay for top info bar readability
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.7f),
                                Color.Transparent
                            )
                        )
                    )
            )

            // Gradient overlay for bottom controls readability
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.7f)
                            )
                        )
                    )
            )

            // Call info header
            CallHeader(
                contactName = uiState.contactName,
                statusText = uiState.statusText,
                isConnecting = uiState.isConnecting || isRinging,
                connectionQuality = connectionQuality,
                showTimer = uiState.callStatus == CallStatus.IN_CALL,
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = 24.dp)
            )

            // Local video PiP (draggable to any of the 4 corners)
            if (pipVisualAlpha > 0f) {
                // Shown only while its alpha is above zero, so the track can still be null here.
                // The offset lambda reads the Animatable during placement, so moving the inset
                // needs no recomposition. Because graphicsLayer comes after offset, the drag
                // scale-up grows the inset around its own center.
                LocalVideoPip(
                    videoTrack = localVideoTrack,
                    eglContext = eglContext,
                    modifier = Modifier
                        .size(PIP_WIDTH, PIP_HEIGHT)
                        .offset {
                            IntOffset(
                                pipAnimatedOffset.value.x.roundToInt(),
                                pipAnimatedOffset.value.y.roundToInt()
                            )
                        }
                        .pointerInput(pipSnapPoints) {
                            // pointerInput is keyed on the corner list, so gesture handling
                            // restarts with the new corners after a size change.
                            handlePipDrag(
                                isDragging = { isDragging = it },
                                pipDragScope = pipDragScope,
                                pipAnimatedOffset = pipAnimatedOffset,
                                pipSnapPoints = pipSnapPoints,
                                pipWidthPx = pipWidthPx,
                                pipHeightPx = pipHeightPx
                            )
                        }
                        .graphicsLayer {
                            // Scale and alpha are applied in the draw layer and do not change
                            // layout size, so growing during a drag does not shift neighbouring
                            // content.
                            scaleX = pipVisualScale
                            scaleY = pipVisualScale
                            alpha = pipVisualAlpha
                        },
                    mirror = true,
                    onFlipCamera = onSwitchCamera
                )
            }

            // Call controls
            if (isRinging) {
                // While ringing, accept and decline replace the whole in-call control set at the
                // same bottom position.
                IncomingCallControls(
                    onAccept = onAcceptCall,
                    onDecline = onDeclineCall,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 48.dp)
                )
            } else {
                // Takes the full uiState so the controls can show their own toggle states; PiP
                // entry is offered through canPresentPip.
                CallControls(
                    uiState = uiState,
                    onToggleMute = onToggleMute,
                    onToggleSpeaker = onToggleSpeaker,
                    onToggleVideo = onToggleVideo,
                    onSwitchCamera = onSwitchCamera,
                    onEndCall = onEndCall,
                    canPresentPip = canPresentPip,
                    onEnterPip = onEnterPip,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 48.dp)
                )
            }
        }
    }
}
