/*
 * Shows a modal bottom sheet offering three attachment sources (camera, photos, documents) and
 * forwards a tap to the matching callback passed in by the caller. The public composable stacks
 * three rows in a column, and the private row composable builds each one from its icon, tint,
 * localized label and click handler. Dismissal by the sheet itself goes to onDismiss. Tapping a
 * row only calls its callback and does not close the sheet, so hiding it after a choice is up to
 * the caller.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.R
import com.cymevio.android.presentation.theme.ChatColors
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Attachment menu presented as a modal bottom sheet with three tappable rows:
 * Camera, Photos, Documents -- each with a colored icon and text label.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachmentMenuBottomSheet(
    onDismiss: () -> Unit,
    onCameraSelected: () -> Unit,
    onPhotosSelected: () -> Unit,
    onDocumentsSelected: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Because skipPartiallyExpanded is true, the sheet opens straight to full height with no
    // half-expanded stop. Swiping it down or tapping the 40% black scrim triggers onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
        scrimColor = Color.Black.copy(alpha = 0.4f),
    ) {
        // navigationBarsPadding keeps the last row clear of the system navigation bar. The two
        // padding calls stack to give 32dp on each side and an extra 24dp below that inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 32.dp, vertical = 0.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Camera row
            AttachmentSheetOption(
                icon = Icons.Filled.CameraAlt,
                iconTint = ChatColors.attachCamera,
                label = stringResource(R.string.attach_camera),
                onClick = onCameraSelected,
            )
            // Rows carry no vertical padding of their own, so these fixed 32dp spacers alone set
            // the gap between options.
            Spacer(Modifier.height(32.dp))

            // Photos row
            AttachmentSheetOption(
                icon = Icons.Filled.Photo,
                iconTint = ChatColors.attachPhotos,
                label = stringResource(R.string.attach_photos),
                onClick = onPhotosSelected,
            )
            Spacer(Modifier.height(32.dp))

            // Documents row
            AttachmentSheetOption(
                icon = Icons.Filled.Folder,
                iconTint = ChatColors.attachDocuments,
                label = stringResource(R.string.attach_documents),
                onClick = onDocumentsSelected,
            )
        }
    }
}

/**
 * A single attachment type row: colored icon + label, tappable.
 */
@Composable
private fun AttachmentSheetOption(
    icon: ImageVector,
    iconTint: Color,
    label: String,
    onClick: () -> Unit,
) {
    // The source is remembered so it stays the same object across recompositions. Paired with
    // indication = null below, taps show no ripple or press highlight.
    val interactionSource = remember { MutableInteractionSource() }
    // fillMaxWidth makes the whole row width tappable, not only the icon and text. Its height
    // follows the tallest child, here the 52dp icon.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label doubles as the icon's accessibility description.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(52.dp),
            tint = iconTint,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = label,
            color = MaterialTheme.prvcColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
