/*
 * Paints a full-size vertical gradient from the theme's colors, tiles a drawable pattern over it
 * at low opacity, darkens it with a black scrim when the system is in dark theme, and then draws
 * the caller's content. Children of the Box stack in order, so the content comes last and sits
 * above every background layer.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource

import com.cymevio.android.R
import com.cymevio.android.presentation.theme.prvcColors

@Composable
fun ChatGradientBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val isDark = isSystemInDarkTheme()
    val prvcColors = MaterialTheme.prvcColors

    val gradientBrush = Brush.verticalGradient(
        colorStops = arrayOf(
            0.0f to prvcColors.gradientTop,
            0.51f to prvcColors.gradientMiddle,
            1.0f to prvcColors.gradientBottom,
        ),
    )

    val patternPainter = painterResource(id = R.drawable.bg_pattern)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(gradientBrush),
    ) {
        // Offscreen compositing applies the 0.18 alpha once to the whole tiled layer, so tiles
        // that overlap don't get darker where they meet.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    alpha = 0.18f,
                    compositingStrategy = CompositingStrategy.Offscreen,
                ),
        ) {
            val tileWidth = patternPainter.intrinsicSize.width
            val tileHeight = patternPainter.intrinsicSize.height

            // Nothing to tile when the pattern has no usable intrinsic size
            if (tileWidth <= 0f || tileHeight <= 0f ||
                tileWidth.isNaN() || tileHeight.isNaN()
            ) return@Canvas

            // Adding one covers the partly visible edge tile. For example, a width of 1000 with
            // 300-wide tiles gives 4, and the inclusive loop then draws 5 columns, reaching
            // x=1200.
            val cols = (size.width / tileWidth).toInt() + 1
            val rows = (size.height / tileHeight).toInt() + 1

            for (row in 0..rows) {
                for (col in 0..cols) {
                    val offsetX = col * tileWidth
                    val offsetY = row * tileHeight
                    // Each translate is undone in finally, so the next tile starts from the canvas
                    // origin even if a draw throws.
                    drawContext.transform.translate(offsetX, offsetY)
                    try {
                        with(patternPainter) {
                            draw(Size(tileWidth, tileHeight))
                        }
                    } finally {
                        drawContext.transform.translate(-offsetX, -offsetY)
                    }
                }
            }
        }

        // This follows the system dark setting, not the app theme.
        if (isDark) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f)),
            )
        }

        content()
    }
}
