/*
 * Wraps GlassButton with a single-line text label and dims it when disabled, and provides a
 * dark-theme preview. The enabled flag goes to GlassButton, which decides whether taps are taken,
 * and also to the alpha modifier, which only changes how the button is drawn.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors

/**
 * A [GlassButton] holding one line of text. Unlike GlassButton, a disabled pill is drawn at 40%
 * opacity, so the user sees that it does not take taps.
 */
@Composable
fun GlassPillButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentColor: Color = MaterialTheme.prvcColors.textPrimary,
) {
    // Alpha is added to the caller's modifier, so it fades the whole button, glass background
    // included, not just the label.
    GlassButton(
        onClick = onClick,
        modifier = modifier.alpha(if (enabled) 1f else 0.4f),
        enabled = enabled,
    ) {
        Text(
            text = title,
            color = contentColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * The preview forces the dark theme, so the default contentColor comes from that palette's primary
 * text colour.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0E0E0E)
@Composable
private fun GlassPillButtonDarkPreview() = PRVCTheme(darkTheme = true) {
    Box(modifier = Modifier.padding(32.dp)) {
        GlassPillButton(title = "Cancel", onClick = {})
    }
}
