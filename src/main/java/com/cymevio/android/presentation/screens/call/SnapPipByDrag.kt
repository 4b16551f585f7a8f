package com.cymevio.android.presentation.screens.call

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

/**
 * Moves the picture-in-picture by the given drag amount without animation.
 */
internal suspend fun snapPipByDrag(
    pipOffset: Animatable<Offset, AnimationVector2D>,
    dragAmount: Offset
) {
    // Adds this step's delta to the current value, so each move is relative.
    pipOffset.snapTo(pipOffset.value + dragAmount)
}
