/*
 * Draws WebRTC video tracks inside Compose, with placeholder states for calls and a
 * picture-in-picture local preview. VideoRenderer keeps one SurfaceViewRenderer per composition,
 * feeds it frames by adding it as a sink on the current track, and releases it on a background
 * coroutine when it leaves composition. When the track or EGL context is missing, it falls back to
 * a placeholder slot or VideoPlaceholder. LocalVideoPip wraps VideoRenderer as an overlay surface
 * and adds an optional flip-camera button, while CallAvatarPlaceholder stands alone for contacts
 * without video.
 */
package com.cymevio.android.presentation.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.cymevio.android.presentation.theme.PRVCTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * WebRTC video renderer composable.
 * Wraps SurfaceViewRenderer in an AndroidView for Compose integration.
 *
 * Handles:
 * - SurfaceViewRenderer lifecycle (init/release)
 * - Video track attach/detach
 * - Aspect ratio and scaling configuration
 *
 * @param videoTrack The video track to render, or null to show placeholder.
 * @param eglContext The shared EGL context.
 * @param modifier Compose modifier for sizing and positioning.
 * @param mirror Whether to mirror the video horizontally (for local preview).
 * @param isOverlay Whether this renderer is drawn on top of others (z-order).
 * @param showPlaceholder Whether to show placeholder when no video track.
 * @param placeholderContent Composable slot for customizing the no-video state.
 */
@Composable
fun VideoRenderer(
    videoTrack: VideoTrack?,
    eglContext: EglBase.Context? = null,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    isOverlay: Boolean = false,
    showPlaceholder: Boolean = true,
    placeholderContent: @Composable (() -> Unit)? = null,
) {
    // The black background shows through while no frames have arrived yet, and it is also all that
    // shows when showPlaceholder is false and there is no track.
    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // A renderer needs both a track and an EGL context. If either one becomes null, this
        // branch leaves composition and the release effect below runs.
        if (videoTrack != null && eglContext != null) {
            val context = LocalContext.current
            // remember has no keys, so the renderer is built once with the first eglContext,
            // isOverlay and mirror values. Later changes to eglContext or isOverlay do not rebuild
            // it while this branch stays composed. Only mirror is re-applied, through the update
            // lambda of AndroidView.
            val renderer =
                remember {
                    SurfaceViewRenderer(context).apply {
                        // Any exception during setup is logged and swallowed, so the renderer is
                        // still returned and attached even if init fails.
                        try {
                            if (isOverlay) {
                                // Media-overlay z-order has to be set before the surface is
                                // attached, so it is set here, before init and before AndroidView
                                // adds the view.
                                setZOrderMediaOverlay(true)
                            }
                            init(eglContext, null)
                            setMirror(mirror)
                            setEnableHardwareScaler(true)
                            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                        } catch (e: Exception) {
                            Log.w("VideoRenderer", "SurfaceViewRenderer init failed", e)
                        }
                    }
                }

            // Keyed on videoTrack: when the track changes, onDispose removes the sink from the old
            // track captured by this closure, and then the effect adds the same renderer to the
            // new track.
            DisposableEffect(videoTrack) {
                try {
                    videoTrack.addSink(renderer)
                } catch (e: Exception) {
                    Log.w("VideoRenderer", "addSink failed", e)
                }
                onDispose {
                    try {
                        videoTrack.removeSink(renderer)
                    } catch (e: Exception) {
                        Log.w("VideoRenderer", "removeSink failed", e)
                    }
                }
            }

            // Keyed on Unit, so the release runs only once, when this branch or the whole
            // composable leaves composition, and not on each track change.
            DisposableEffect(Unit) {
                onDispose {
                    // Release off the main thread, giving up after 3 seconds.
                    val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + Dispatchers.IO)
                    scope.launch {
                        try {
                            // withTimeoutOrNull returns null after 3000 ms, which selects the
                            // timed-out log line. runInterruptible lets that timeout interrupt the
                            // blocking release call instead of waiting for it.
                            withTimeoutOrNull(3000) {
                                kotlinx.coroutines.runInterruptible(Dispatchers.IO) {
                                    renderer.release()
                                }
                            } ?: Log.w("VideoRenderer", "SurfaceViewRenderer release timed out")
                        } catch (e: Exception) {
                            Log.w("VideoRenderer", "SurfaceViewRenderer release failed", e)
                        }
                    }.invokeOnCompletion { scope.cancel() }
                }
            }

            // factory returns the renderer that remember already holds, so the view is never
            // recreated here. update runs again on recomposition to apply the current mirror flag.
            AndroidView(
                factory = { renderer },
                modifier = Modifier.fillMaxSize(),
                update = { it.setMirror(mirror) },
            )
        } else if (showPlaceholder) {
            // A caller-supplied slot replaces the default placeholder entirely. Without one,
            // VideoPlaceholder shows its icon and the "No Video" text.
            placeholderContent?.invoke() ?: VideoPlaceholder(message = "No Video", modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * Default placeholder shown when no video track is available.
 */
@Composable
fun VideoPlaceholder(
    message: String? = null,
    showIcon: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // A translucent surfaceVariant at 30% alpha lets the parent's background, such as the
    // renderer's black, tint the placeholder.
    Box(
        modifier =
            modifier
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon stays centred by the Box's contentAlignment, while the message is pinned
        // separately to the bottom edge.
        if (showIcon) {
            Icon(
                imageVector = Icons.Default.VideocamOff,
                contentDescription = "Video unavailable",
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            )
        }
        // A null message shows no text at all, leaving only the icon if showIcon is true.
        message?.let {
            Text(
                text = it,
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Large avatar placeholder.
 * Displays the contact's name initial in a circular background, or a person icon
 * when the name is empty.
 */
@Composable
fun CallAvatarPlaceholder(
    contactName: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // A 60.dp corner radius on a 120.dp box makes a full circle.
        Box(
            modifier =
                Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(60.dp))
                    .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // Example: contactName "alice" shows "A". Char.uppercase returns a String, so some
            // letters can map to more than one character. An empty name shows the person icon
            // instead.
            if (contactName.isNotEmpty()) {
                Text(
                    text = contactName.first().uppercase(),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.displayLarge,
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = "Contact avatar",
                    modifier = Modifier.size(64.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
    }
}

/**
 * Local video preview thumbnail (picture-in-picture style).
 */
@Composable
fun LocalVideoPip(
    videoTrack: VideoTrack?,
    eglContext: EglBase.Context? = null,
    modifier: Modifier = Modifier,
    mirror: Boolean = true,
    onFlipCamera: (() -> Unit)? = null,
) {
    // The shadow is applied before the background and border, so it is drawn outside the
    // thumbnail's edge.
    Box(
        modifier =
            modifier
                .shadow(8.dp)
                .background(Color.Black)
                .border(1.dp, Color.White.copy(alpha = 0.3f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // isOverlay is true so this surface is placed above a full-screen remote renderer that is
        // also a SurfaceView.
        VideoRenderer(
            videoTrack = videoTrack,
            eglContext = eglContext,
            modifier = Modifier.fillMaxSize(),
            mirror = mirror,
            isOverlay = true,
            showPlaceholder = true,
        )
        // The flip button appears only when a callback is given and a track is present, so the
        // plain placeholder has no control.
        if (onFlipCamera != null && videoTrack != null) {
            // The 48.dp clickable area gives a larger touch target around the 32.dp visible
            // circle. The semantics block marks it as a button for accessibility services.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(48.dp)
                        .clickable(onClick = onFlipCamera)
                        .semantics { role = Role.Button },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier =
                        Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Cameraswitch,
                        contentDescription = "Flip camera",
                        modifier = Modifier.size(20.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * A null track and null context take the placeholder branch, so the preview never creates a
 * SurfaceViewRenderer.
 */
@Preview(showBackground = true, name = "VideoRenderer - No Video")
@Composable
private fun VideoRendererNullPreview() {
    PRVCTheme {
        VideoRenderer(
            videoTrack = null,
            eglContext = null,
            modifier = Modifier.size(200.dp),
        )
    }
}

/**
 * With the name "Alice", the preview shows the initial "A" rather than the person icon.
 */
@Preview(showBackground = true, name = "CallAvatarPlaceholder")
@Composable
private fun CallAvatarPlaceholderPreview() {
    PRVCTheme {
        CallAvatarPlaceholder(
            contactName = "Alice",
            modifier = Modifier.size(200.dp),
        )
    }
}

/**
 * With no track and no onFlipCamera, the preview shows the black bordered thumbnail with the
 * default placeholder and no flip button.
 */
@Preview(showBackground = true, name = "LocalVideoPip")
@Composable
private fun LocalVideoPipPreview() {
    PRVCTheme {
        LocalVideoPip(
            videoTrack = null,
            eglContext = null,
            modifier = Modifier.size(140.dp, 200.dp),
        )
    }
}
