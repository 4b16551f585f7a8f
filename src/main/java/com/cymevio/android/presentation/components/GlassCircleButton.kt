/*
 * Renders a fixed-size circular icon button with the theme's glass fill, a thin outline and a
 * light shadow, with a tinted image centered inside. The circle size and the icon size are set
 * separately, so the gap around the icon is their difference.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.cymevio.android.presentation.theme.prvcColors

@Composable
fun GlassCircleButton(
    painter: Painter,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.prvcColors.textPrimary,
    circleSize: Dp = 36.dp,
    iconSize: Dp = 16.dp,
) {
    val glassColor = MaterialTheme.prvcColors.glass
    // The border contrast comes from the system dark-mode setting, not from the theme colors read
    // above. Dark mode gives white at 0.15 alpha and light mode gives black at 0.12.
    val isDark = isSystemInDarkTheme()
    val borderColor = if (isDark)
        androidx.compose.ui.graphics.Color.White.copy(alpha = 0.15f)
    else
        androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.12f)

    // The size is applied first, so the shadow, clip and border all work on one square that
    // CircleShape makes round. The border is drawn over the fill. There is no enabled flag, so
    // every tap reaches onClick.
    Box(
        modifier = modifier
            .size(circleSize)
            .shadow(
                elevation = 4.dp,
                shape = CircleShape,
                ambientColor = androidx.compose.ui.graphics.Color(0x0C000000),
                spotColor = androidx.compose.ui.graphics.Color(0x0C000000),
            )
            .clip(CircleShape)
            .background(glassColor)
            .border(0.5.dp, borderColor, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The tint filter paints the image's visible pixels in the tint color, so a multi-color
        // icon renders in that single color. Fit scales the image to lie within iconSize and keeps
        // its aspect ratio.
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(tint),
        )
    }
}
