package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Rounded glass panel behind grouped rows. The fill is the primary text colour at [alpha] (white
 * on the dark palette, ink on the light one), with a faint edge at half that opacity. Padding
 * added after this modifier insets the content inside the panel.
 */
fun Modifier.glassCard(
    alpha: Float = 0.08f,
    cornerRadius: Dp = 22.dp,
): Modifier = composed {
    val shape = RoundedCornerShape(cornerRadius)
    val tint = MaterialTheme.prvcColors.textPrimary
    // Clip comes before background so the fill takes the rounded shape; the border is drawn on
    // top of the fill.
    this
        .clip(shape)
        .background(tint.copy(alpha = alpha))
        .border(width = 0.5.dp, color = tint.copy(alpha = alpha / 2f), shape = shape)
}
