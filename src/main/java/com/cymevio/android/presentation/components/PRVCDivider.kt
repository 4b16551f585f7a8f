package com.cymevio.android.presentation.components

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Hairline between the rows of a glass card: the secondary text colour at 20% opacity, so it reads
 * on both the dark and the light palette.
 */
@Composable
fun PRVCDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(
        modifier = modifier,
        thickness = 0.5.dp,
        color = MaterialTheme.prvcColors.textSecondary.copy(alpha = 0.2f)
    )
}
