package com.cymevio.android.presentation.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.cymevio.android.presentation.theme.PRVCExtendedColors

/** Filters of the shared media list, in tab order. */
enum class SharedMediaTab(val label: String) {
    ALL("All"),
    IMAGES("Images"),
    VOICE("Voice"),
    DOCUMENTS("Documents")
}

/** Label of the Select button that enters selection mode. */
@Composable
internal fun SelectLabel(colors: PRVCExtendedColors) {
    Text(text = "Select", color = colors.accentBlue, fontSize = 14.sp)
}

/** Label of the bulk delete button with the number of selected files. */
@Composable
internal fun DeleteSelectedLabel(selectedPaths: Set<String>, colors: PRVCExtendedColors) {
    Text(
        text = "Delete (${selectedPaths.size})",
        color = if (selectedPaths.isEmpty()) colors.textSecondary else colors.errorBannerRed,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** Label of the button that leaves selection mode. */
@Composable
internal fun CancelSelectionLabel(colors: PRVCExtendedColors) {
    Text(text = "Cancel", color = colors.textPrimary, fontSize = 14.sp)
}
