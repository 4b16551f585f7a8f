/*
 * Draws a rounded, translucent card behind caller content. It applies the caller's modifier first,
 * then a soft shadow, a clip to one shared rounded shape, the theme's glass fill and a hairline
 * border. Children are placed in a Box, so they get BoxScope alignment. Two previews show a 280dp
 * card over the theme background, one in the dark theme and one in the light theme.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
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
fun GlassSurface(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 22.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    val glassColor = MaterialTheme.prvcColors.glass
    // This follows the device dark-mode setting, not the darkTheme argument given to PRVCTheme. It
    // picks a faint light hairline for dark mode and a faint dark one otherwise.
    val borderColor = if (isSystemInDarkTheme()) {
        Color.White.copy(alpha = 0.12f)
    } else {
        Color.Black.copy(alpha = 0.1f)
    }
    // Order matters here. The shadow comes before the clip so it is drawn outside the rounded
    // outline. The background comes after the clip so the fill keeps the corners. The border draws
    // last, over the fill.
    Box(
        modifier = modifier
            .shadow(
                elevation = 4.dp,
                shape = shape,
                ambientColor = Color(0x0C000000),
                spotColor = Color(0x0C000000)
            )
            .clip(shape)
            .background(glassColor)
            .border(
                width = 0.5.dp,
                color = borderColor,
                shape = shape,
            ),
        content = content,
    )
}

@Preview(showSystemUi = true, name = "Dark")
@Composable
private fun GlassSurfaceDarkPreview() {
    PRVCTheme(darkTheme = true) {
        Box(
            modifier = Modifier
                .size(280.dp)
                .background(MaterialTheme.colorScheme.background),
        ) {
            GlassSurface(modifier = Modifier.size(280.dp)) {}
        }
    }
}

@Preview(showSystemUi = true, name = "Light")
@Composable
private fun GlassSurfaceLightPreview() {
    PRVCTheme(darkTheme = false) {
        Box(
            modifier = Modifier
                .size(280.dp)
                .background(MaterialTheme.colorScheme.background),
        ) {
            GlassSurface(modifier = Modifier.size(280.dp)) {}
        }
    }
}
