package com.cymevio.android.presentation.screens.call

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Detects drag gestures on the picture-in-picture, tracking whether it is being dragged,
 * moving it along with the pointer and settling it once the drag ends or is cancelled.
 */
internal suspend fun PointerInputScope.detectPipDrag(
    isPipDragging: MutableState<Boolean>,
    pipScope: CoroutineScope,
    pipOffset: Animatable<Offset, AnimationVector2D>,
    pipCorners: List<Offset>,
    pipWidthPx: Float,
    pipHeightPx: Float
) {
    // Latest pending snap. Each new step waits for it before snapping, and it is cancelled when
    // the drag ends or is cancelled.
    var dragJob: Job? = null

    detectDragGestures(
        onDragStart = { setPipDragging(isPipDragging, dragging = true) },
        onDragEnd = {
            setPipDragging(isPipDragging, dragging = false)
            dragJob?.cancel()
            dragJob = null
            pipScope.launch {
                // onDragEnd cannot suspend, so settling is launched in pipScope with the same
                // corners and size.
                settlePipAfterDrag(pipOffset, pipCorners, pipWidthPx, pipHeightPx)
            }
        },
        onDragCancel = {
            setPipDragging(isPipDragging, dragging = false)
            dragJob?.cancel()
            dragJob = null
            pipScope.launch {
                // A cancelled drag settles through settlePipAfterCancel, not the drag-end routine.
                settlePipAfterCancel(pipOffset, pipCorners, pipWidthPx, pipHeightPx)
            }
        },
        onDrag = { change, dragAmount ->
            change.consume()
            val previousJob = dragJob
            dragJob = pipScope.launch {
                // The drag callbacks cannot suspend, so the snap is launched in pipScope.
                previousJob?.join()
                snapPipByDrag(pipOffset = pipOffset, dragAmount = dragAmount)
            }
        }
    )
}
