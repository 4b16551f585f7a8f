package com.cymevio.android.presentation.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.cymevio.android.R
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Gradiente + padrão decorativo usados nos fundos das telas do PRVC.
 *
 * Um `Box` com as seguintes camadas:
 * 1. Gradiente vertical (3 stops, com stop intermediário em 51.442%)
 * 2. Padrão em posição superior
 * 3. Padrão em posição inferior
 * 4. Conteúdo da tela (passado como `content`)
 *
 * Uso:
 * ```
 * PRVCBackground {
 *     // conteúdo da tela aqui dentro
 * }
 * ```
 */
@Composable
fun PRVCBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val c = MaterialTheme.prvcColors
    // Stops must rise from 0 to 1; the middle colour lands just past half the height.
    val gradientBrush: Brush = Brush.verticalGradient(
        0.000f to c.gradientTop,
        0.51442f to c.gradientMiddle,
        1.000f to c.gradientBottom,
    )
    val alphaValue = c.patternOverlayAlpha
    // One painter feeds both images, so the drawable loads once.
    val patternPainter = painterResource(R.drawable.bg_pattern)

    // The caller's modifier comes before fillMaxSize, so its padding or size bounds apply first.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(gradientBrush),
    ) {
        // Padrão superior, com 563dp de altura e deslocado 95dp para cima.
        Image(
            painter = patternPainter,
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier
                .fillMaxWidth()
                .height(563.dp)
                .offset(y = (-95).dp)
                .alpha(alphaValue),
        )

        // Padrão inferior, com 563dp de altura e deslocado 468dp para baixo.
        Image(
            painter = patternPainter,
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier
                .fillMaxWidth()
                .height(563.dp)
                .offset(y = 468.dp)
                .alpha(alphaValue),
        )

        // Box draws children in order, so the content goes last to sit above both pattern layers.
        content()
    }
}

@Preview(name = "PRVCBackground - Dark", showBackground = true, backgroundColor = 0xFF040924, widthDp = 375, heightDp = 812)
@Composable
private fun PRVCBackgroundDarkPreview() {
    PRVCTheme(darkTheme = true) {
        PRVCBackground {
        }
    }
}

@Preview(name = "PRVCBackground - Light", showBackground = true, widthDp = 375, heightDp = 812)
@Composable
private fun PRVCBackgroundLightPreview() {
    PRVCTheme(darkTheme = false) {
        PRVCBackground {
        }
    }
}
