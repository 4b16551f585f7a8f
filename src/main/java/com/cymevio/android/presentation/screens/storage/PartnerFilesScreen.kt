/*
 * Shows one contact's stored files as a scrollable list and lets the user delete them either one
 * at a time or through a multi-select mode. PartnerFilesScreen collects the view model's UI state
 * and passes it to a top bar and a body inside a transparent Scaffold over PRVCBackground.
 * Selection is keyed by each file's messageId. Rows toggle it through toggleFileSelection, the top
 * bar shows the size of selectedMessageIds on its Delete button, and that button calls
 * deleteSelectedFiles. Outside selection mode each row instead carries its own Delete button,
 * which calls deleteSingleFile with the whole FileItem.
 */
package com.cymevio.android.presentation.screens.storage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.domain.model.FileItem
import com.cymevio.android.domain.model.TransferDirection
import com.cymevio.android.R
import com.cymevio.android.presentation.components.GlassCircleButton
import com.cymevio.android.presentation.components.PRVCBackground
import com.cymevio.android.presentation.components.glassCard
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.util.formatFileSize
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun PartnerFilesScreen(
    onBackClick: () -> Unit,
    viewModel: PartnerFilesViewModel = hiltViewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes both
    // the top bar and the body from the same snapshot.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    PRVCBackground {
        // The transparent container lets PRVCBackground show through, and the Scaffold's inner
        // padding is forwarded to the body so the list starts below the top bar.
        Scaffold(
            topBar = {
                PartnerFilesTopBar(
                    uiState = uiState,
                    onNavigateBack = onBackClick,
                    onToggleSelectionMode = { viewModel.toggleSelectionMode() },
                    onDeleteSelected = { viewModel.deleteSelectedFiles() }
                )
            },
            containerColor = Color.Transparent
        ) { padding ->
            PartnerFilesBody(
                uiState = uiState,
                viewModel = viewModel,
                padding = padding
            )
        }
    }
}

/**
 * One file entry has an optional selection circle, an icon tinted by MIME type, the name, and a
 * one-line subtitle; it holds no state and reports taps through onToggleSelection.
 */
@Composable
private fun PartnerFileRow(
    file: FileItem,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onToggleSelection: () -> Unit
) {
    val fileIconTint = fileIconTint(file.mimeType)

    // The row reacts to taps only while isSelectionMode is true; otherwise the clickable is
    // disabled and tapping the row does nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = isSelectionMode,
                onClick = { onToggleSelection() }
            )
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isSelectionMode) {
            // The circle has its own clickable nested inside the row's clickable; the inner one
            // handles a tap on the circle, so that tap toggles the selection once rather than
            // twice.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(
                        if (isSelected) Color(0xFF80CE88)
                        else Color.White.copy(alpha = 0.12f)
                    )
                    .clickable(onClick = { onToggleSelection() }),
                contentAlignment = Alignment.Center
            ) {
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
        }

        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(fileIconTint.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.InsertDriveFile,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = fileIconTint
            )
        }

        Spacer(Modifier.width(12.dp))

        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = file.name,
                color = MaterialTheme.prvcColors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(fontSize = 14.sp)
            )
            // createdAt is read as epoch milliseconds, and the pattern gives an abbreviated month,
            // a two-digit day and a four-digit year in the device locale. A new formatter is built
            // for every row on each recomposition.
            val dateText = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                .format(Date(file.createdAt))
            // A null direction maps to an empty string, which is then dropped from the subtitle
            // below.
            val directionArrow = when (file.direction) {
                TransferDirection.SEND -> "↑"
                TransferDirection.RECEIVE -> "↓"
                null -> ""
            }
            // listOfNotNull removes the empty arrow, so a file without a direction shows two
            // parts, size and date. A sent file shows three parts, with "↑" last, each joined by "
            // ·  ".
            listOfNotNull(
                formatFileSize(file.size),
                dateText,
                directionArrow.ifEmpty { null }
            ).joinToString("  ·  ").let { subtitle ->
                Text(
                    text = subtitle,
                    color = MaterialTheme.prvcColors.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(fontSize = 12.sp)
                )
            }
        }
    }
}

// Icon tint for a file, chosen by its MIME type.
private fun fileIconTint(mimeType: String?): Color =
    when {
        // The checks run top to bottom and the first match wins. A null type gets its own tint,
        // and images and videos share one. For "application/x-zip-compressed" no prefix rule
        // matches, so the "zip" substring rule picks it; any type matching nothing falls to the
        // else tint.
        mimeType == null -> Color(0xFF90A4AE)
        mimeType.startsWith("image/") -> Color(0xFFC6A4FF)
        mimeType.startsWith("audio/") -> Color(0xFFFFB266)
        mimeType.startsWith("video/") -> Color(0xFFC6A4FF)
        mimeType == "application/pdf" -> Color(0xFFE57373)
        mimeType.contains("zip") || mimeType.contains("archive") -> Color(0xFF81C784)
        else -> Color(0xFF7387EB)
    }

/** Back, the partner's name, and Select/Cancel with Delete (n) in selection mode. */
@Composable
private fun PartnerFilesTopBar(
    uiState: PartnerFilesUiState,
    onNavigateBack: () -> Unit,
    onToggleSelectionMode: () -> Unit,
    onDeleteSelected: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GlassCircleButton(
            painter = painterResource(R.drawable.ic_sf_chevron_left),
            contentDescription = "Back",
            onClick = onNavigateBack
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = uiState.contactAlias,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.prvcColors.textPrimary,
            style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        )
        // The count is the size of selectedMessageIds, so the button reads "Delete (0)" when
        // selection mode is on and nothing is picked.
        if (uiState.isSelectionMode) {
            TextButton(onClick = onDeleteSelected) {
                Text("Delete (${uiState.selectedMessageIds.size})", color = PRVCColors.Unverified)
            }
        }
        // Select/Cancel appears only when there are files, so selection mode cannot be entered on
        // an empty list.
        if (uiState.files.isNotEmpty()) {
            TextButton(onClick = onToggleSelectionMode) {
                Text(if (uiState.isSelectionMode) "Cancel" else "Select")
            }
        }
    }
}

/** The partner's files in a glass card; outside selection mode each row has its own Delete. */
@Composable
private fun PartnerFilesBody(
    uiState: PartnerFilesUiState,
    viewModel: PartnerFilesViewModel,
    padding: PaddingValues
) {
    // The Scaffold padding is applied outside the scroll container, while the 16dp padding sits
    // inside it and scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        if (uiState.files.isEmpty()) {
            Text("No files.", color = MaterialTheme.prvcColors.textSecondary, fontSize = 14.sp)
            // Leaving the Column lambda early skips the glass card, so an empty list shows only
            // the message.
            return@Column
        }
        Column(modifier = Modifier.glassCard().padding(horizontal = 12.dp, vertical = 4.dp)) {
            uiState.files.forEach { file ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted Box gives the file row all width left over after the Delete
                    // button, so long names are ellipsized instead of squeezing the button.
                    Box(modifier = Modifier.weight(1f)) {
                        // A file whose messageId is null can never be toggled, because the let
                        // does not run, so it stays unselectable in selection mode.
                        PartnerFileRow(
                            file = file,
                            isSelectionMode = uiState.isSelectionMode,
                            isSelected = file.messageId in uiState.selectedMessageIds,
                            onToggleSelection = { file.messageId?.let(viewModel::toggleFileSelection) }
                        )
                    }
                    // The per-row Delete appears only outside selection mode, so single and bulk
                    // deletion are never offered at the same time.
                    if (!uiState.isSelectionMode) {
                        TextButton(onClick = { viewModel.deleteSingleFile(file) }) {
                            Text("Delete", color = PRVCColors.Unverified, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}
