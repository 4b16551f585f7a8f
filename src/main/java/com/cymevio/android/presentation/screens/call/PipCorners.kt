package com.cymevio.android.presentation.screens.call

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Size of the draggable local-video inset on the call screen. */
internal val PIP_WIDTH = 110.dp
internal val PIP_HEIGHT = 160.dp

/** Gap between the inset and the screen edge. */
internal val PIP_PADDING = 16.dp

/** Space kept clear for the call header (top) and the controls (bottom). */
internal val PIP_SAFE_TOP = 120.dp
internal val PIP_SAFE_BOTTOM = 220.dp

/**
 * The corner whose inset position is nearest to where the inset now is, measured between the
 * centres of the inset.
 */
private fun nearestPipCorner(
    current: Offset,
    corners: List<Offset>,
    pipWidthPx: Float,
    pipHeightPx: Float,
): Offset {
    val centre = Offset(current.x + pipWidthPx / 2f, current.y + pipHeightPx / 2f)
    return corners.minByOrNull { corner ->
        (Offset(corner.x + pipWidthPx / 2f, corner.y + pipHeightPx / 2f) - centre).getDistanceSquared()
    } ?: current
}

/** Puts the inset on its nearest corner at once, e.g. after the screen size changed. */
internal suspend fun snapPipToCorner(
    pipOffset: Animatable<Offset, AnimationVector2D>,
    pipCorners: List<Offset>,
    pipWidthPx: Float,
    pipHeightPx: Float,
) {
    pipOffset.snapTo(nearestPipCorner(pipOffset.value, pipCorners, pipWidthPx, pipHeightPx))
}

/** Lets a released inset spring to the corner nearest to where it was dropped. */
internal suspend fun settlePipAfterDrag(
    pipOffset: Animatable<Offset, AnimationVector2D>,
    pipCorners: List<Offset>,
    pipWidthPx: Float,
    pipHeightPx: Float,
) {
    pipOffset.animateTo(
        nearestPipCorner(pipOffset.value, pipCorners, pipWidthPx, pipHeightPx),
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
    )
}

/** A cancelled drag settles on the nearest corner too, without the bounce. */
internal suspend fun settlePipAfterCancel(
    pipOffset: Animatable<Offset, AnimationVector2D>,
    pipCorners: List<Offset>,
    pipWidthPx: Float,
    pipHeightPx: Float,
) {
    pipOffset.animateTo(
        nearestPipCorner(pipOffset.value, pipCorners, pipWidthPx, pipHeightPx),
        animationSpec = spring(stiffness = Spring.StiffnessMedium),
    )
}

internal fun setPipDragging(isPipDragging: MutableState<Boolean>, dragging: Boolean) {
    isPipDragging.value = dragging
}

/**
 * The call screen's drag handler for the inset: [detectPipDrag] with the dragging flag reported
 * through [isDragging].
 */
internal suspend fun PointerInputScope.handlePipDrag(
    isDragging: (Boolean) -> Unit,
    pipDragScope: CoroutineScope,
    pipAnimatedOffset: Animatable<Offset, AnimationVector2D>,
    pipSnapPoints: List<Offset>,
    pipWidthPx: Float,
    pipHeightPx: Float,
) {
    detectPipDrag(
        isPipDragging = ReportedFlag(isDragging),
        pipScope = pipDragScope,
        pipOffset = pipAnimatedOffset,
        pipCorners = pipSnapPoints,
        pipWidthPx = pipWidthPx,
        pipHeightPx = pipHeightPx,
    )
}

/** A flag whose every write is passed on to [onChange]. */
private class ReportedFlag(private val onChange: (Boolean) -> Unit) : MutableState<Boolean> {
    override var value: Boolean = false
        set(newValue) {
            field = newValue
            onChange(newValue)
        }

    override fun component1(): Boolean = value

    override fun component2(): (Boolean) -> Unit = { value = it }
}
