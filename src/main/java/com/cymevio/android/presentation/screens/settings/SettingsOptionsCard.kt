package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cymevio.android.presentation.components.GlassSurface
import com.cymevio.android.presentation.components.PRVCDivider

/**
 * A titled glass card listing [options] as radio rows, dividers between them; the row equal to
 * [selected] is checked and a tap hands its option to [onSelect].
 */
@Composable
internal fun SettingsOptionsCard(
    title: String,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    SettingsSectionTitle(title)
    GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            options.forEachIndexed { index, option ->
                if (index > 0) PRVCDivider()
                SettingsOptionRow(
                    label = option,
                    selected = selected == option,
                    onClick = { onSelect(option) }
                )
            }
        }
    }
}
