/*
 * Draws a rounded, tappable row with the theme's glass fill and a soft shadow, and centers the
 * caller's content in both directions. The order of the single modifier chain decides how shadow,
 * clipping, fill, touch handling and padding interact. Two previews render the button in the light
 * and dark variants of PRVCTheme.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors

@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    cornerRadius: Dp = 22.dp,
    content: @Composable RowScope.() -> Unit
) {
    // The shadow and the clip share one shape, so the shadow, fill and ripple all follow the same
    // corners.
    val shape = RoundedCornerShape(cornerRadius)
    val glassColor = MaterialTheme.prvcColors.glass

    // The shadow comes before the clip so it is drawn outside the clipped bounds. The clip comes
    // before the background and clickable so the fill and ripple stay inside the rounded shape.
    // Padding comes last, so both the filled area and the tappable area include it.
    Row(
        modifier = modifier
            .shadow(
                elevation = 6.dp,
                shape = shape,
                ambientColor = Color(0x05000000),
                spotColor = Color(0x05000000),
            )
            .clip(shape)
            .background(glassColor)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/**
 * Both previews use the same button and text color and differ only in the theme flag and preview
 * background.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF2F2F7)
@Composable
private fun GlassButtonLightPreview() = PRVCTheme(darkTheme = false) {
    Box(modifier = Modifier.padding(32.dp)) {
        GlassButton(onClick = {}) { Text("Login", color = androidx.compose.ui.graphics.Color(0xFF1B5E52)) }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF0E0E0E)
@Composable
private fun GlassButtonDarkPreview() = PRVCTheme(darkTheme = true) {
    Box(modifier = Modifier.padding(32.dp)) {
        GlassButton(onClick = {}) { Text("Login", color = androidx.compose.ui.graphics.Color(0xFF1B5E52)) }
    }
}
