/*
 * Renders a card of shared files with filter tabs, per-file deletion and a multi-select mode for
 * bulk deletion. SharedMediaSection holds no state of its own: the caller supplies the full list,
 * the tab-filtered list, the active tab, the selection flag and the selected paths, and every tap
 * goes back out through a callback, so the caller must update those inputs for the screen to
 * change. Inside the card come a header row, the tab row, and then either an empty-state
 * placeholder or one row per filtered file. Private helpers turn MIME types and tabs into icons,
 * tints and messages, and format each file's size and date.
 */
package com.cymevio.android.presentation.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.domain.model.FileItem
import com.cymevio.android.domain.model.TransferDirection
import com.cymevio.android.presentation.theme.prvcColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Built once at top level and shared by every row. DateTimeFormatter is immutable, so sharing it
 * is fine, but ofPattern takes the default locale at creation, so month names stay in that locale
 * for the life of the process. "MMM d" gives a short month and an unpadded day with no year.
 */
private val DATE_FORMATTER = DateTimeFormatter.ofPattern("MMM d")

/**
 * Section header for grouping related items.
 */
@Composable
fun SectionHeader(title: String) {
    val colors = MaterialTheme.prvcColors
    // Kotlin's uppercase() ignores the locale, so a title such as "Files" always shows as "FILES",
    // whatever the device language.
    Text(
        text = title.uppercase(),
        color = colors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.5.sp,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
    )
}

/**
 * Composite "Shared Media" section: header with selection controls,
 * filter tab row, and a list of files with [SharedMediaFileRow] items inside a [GlassSurface].
 *
 * @param filteredFiles Pre-filtered files based on [selectedTab]
 * @param isSelectionMode Whether the user has entered selection mode
 * @param selectedPaths Set of selected file paths
 * @param onToggleSelectionMode Enter/exit file selection mode
 * @param onToggleFileSelection Select/deselect a file path
 * @param onDeleteSelected Bulk-delete all selected files
 * @param onDeleteSingle Delete a single file (outside selection mode)
 * @param onFileClick Open / preview a file (outside selection mode)
 * @param tabCount Returns the count badge for a given tab filter
 */
@Composable
fun SharedMediaSection(
    files: List<FileItem>,
    filteredFiles: List<FileItem>,
    selectedTab: SharedMediaTab,
    onTabSelected: (SharedMediaTab) -> Unit,
    isSelectionMode: Boolean,
    selectedPaths: Set<String>,
    onToggleSelectionMode: () -> Unit,
    onToggleFileSelection: (String) -> Unit,
    onDeleteSelected: () -> Unit,
    onDeleteSingle: (FileItem) -> Unit,
    onFileClick: (FileItem) -> Unit,
    tabCount: (SharedMediaTab) -> Int,
    modifier: Modifier = Modifier
) {

    GlassSurface(
        modifier = modifier.fillMaxWidth(),
        cornerRadius = 20.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // ── Header row with selection controls ────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                val colors = MaterialTheme.prvcColors
                // In selection mode the header shows a live count and the bulk actions. Otherwise
                // it shows only the button that enters selection mode.
                if (isSelectionMode) {
                    Text(
                        text = "${selectedPaths.size} selected",
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement =  Arrangement.Start
                    ) {
                        // Disabled while nothing is picked, so onDeleteSelected never fires for an
                        // empty set. The header can still read "0 selected".
                        TextButton(
                            onClick = onDeleteSelected,
                            enabled = selectedPaths.isNotEmpty()
                        ) { DeleteSelectedLabel(selectedPaths, colors) }
                        // Cancel selection mode
                        TextButton(onClick = onToggleSelectionMode) {
                            CancelSelectionLabel(colors)
                        }
                    }
                } else {
                    // The weighted spacer fills the free width so the Select button sits at the
                    // right edge. When there is no button, the spacer is all the row holds.
                    Spacer(Modifier.weight(1f))
                    // Select button
                    if (files.isNotEmpty()) {
                        TextButton(onClick = onToggleSelectionMode) {
                            SelectLabel(colors)
                        }
                    }
                }
            }

            // ── Tab row ───────────────────────────────────────────────────
            SharedMediaTabRow(
                selectedTab = selectedTab,
                onTabSelected = onTabSelected,
                tabCount = tabCount
            )

            // The list area below depends only on filteredFiles; the header above uses files.
            Spacer(Modifier.height(12.dp))

            // ── File list ─────────────────────────────────────────────────
            if (filteredFiles.isEmpty()) {
                SharedMediaEmptyState(tab = selectedTab)
            } else {
                // animateContentSize animates the height change when rows are added or removed,
                // for example after a delete or a tab switch.
                Column(modifier = Modifier.animateContentSize()) {
                    // Each file is drawn here in a plain Column, not a lazy list, so every row is
                    // composed even when it is off screen.
                    filteredFiles.forEachIndexed { index, file ->
                        if (index > 0) {
                            // A divider goes above every row except the first, so dividers appear
                            // only between rows.
                            HorizontalDivider(
                                color = MaterialTheme.colorScheme.outlineVariant,
                                thickness = 0.5.dp
                            )
                        }
                        // Selection is matched by path, not by object. Two entries with the same
                        // path would both show as selected and toggle together.
                        val isSelected = file.path in selectedPaths
                        // The per-file Delete button is a sibling of the clickable file row, not
                        // inside it. Tapping Delete therefore never also opens the file.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weighted Box gives the file row all the width left over after
                            // the optional Delete button.
                            Box(modifier = Modifier.weight(1f)) {
                                SharedMediaFileRow(
                                    file = file,
                                    isSelecting = isSelectionMode,
                                    isSelected = isSelected,
                                    onClick = {
                                        if (isSelectionMode) {
                                            // In selection mode a tap only toggles the path; the
                                            // file is not opened.
                                            onToggleFileSelection(file.path)
                                        } else {
                                            onFileClick(file)
                                        }
                                    }
                                )
                            }
                            // Per-file delete, offered only outside selection mode
                            if (!isSelectionMode) {
                                TextButton(onClick = { onDeleteSingle(file) }) {
                                    Text(
                                        text = "Delete",
                                        color = MaterialTheme.prvcColors.textSecondary,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one equal-width cell per SharedMediaTab entry, in declaration order. Tapping a cell
 * reports that tab upward and does not change selectedTab itself. tabCount is called once per tab
 * on each recomposition.
 */
@Composable
private fun SharedMediaTabRow(
    selectedTab: SharedMediaTab,
    onTabSelected: (SharedMediaTab) -> Unit,
    tabCount: (SharedMediaTab) -> Int
) {
    val colors = MaterialTheme.prvcColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.glass),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        SharedMediaTab.entries.forEach { tab ->
            val isActive = tab == selectedTab
            val count = tabCount(tab)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (isActive) colors.textPrimary.copy(alpha = 0.15f)
                        else Color.Transparent
                    )
                    .clickable { onTabSelected(tab) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The count is appended only when it is positive. With a count of 3 the label
                // reads "<label> (3)", and with 0 it is just the label.
                val label = tab.label + if (count > 0) " ($count)" else ""
                Text(
                    text = label,
                    color = if (isActive) colors.textPrimary else colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}

/**
 * Draws one file line: an optional selection circle, a type icon, the name cut to one line, and a
 * metadata line such as "PDF · 2 KB · ↑ · Mar 4". The whole row is the click target, and the
 * caller decides what a click means.
 */
@Composable
private fun SharedMediaFileRow(
    file: FileItem,
    isSelecting: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.prvcColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Selection indicator (shown during selection mode)
        if (isSelecting) {
            // Drawn only while selecting: a 22dp circle, green with a check mark when selected and
            // faint when not. The Spacer after it keeps the icon column aligned.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(
                        if (isSelected) colors.accentGreen
                        else colors.textPrimary.copy(alpha = 0.15f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                if (isSelected) {
                    Text(
                        text = "✓",
                        color = Color.Black,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
        }

        // MIME-type file icon
        Icon(
            imageVector = fileTypeIcon(file.mimeType),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = fileTypeColor(file.mimeType)
        )

        Spacer(Modifier.width(10.dp))

        // File info
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = file.name,
                color = colors.textPrimary,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // File type label from extension
                val ext = remember(file.name) {
                    // Takes the text after the last dot. "archive.tar.gz" gives "GZ" and ".bashrc"
                    // gives "BASHRC". "README" or "name." give "", so the label and its dot are
                    // skipped. Memoised per name.
                    file.name.substringAfterLast('.', "").uppercase()
                }
                // The separator sits inside this branch so a name with no extension doesn't start
                // the line with a stray dot.
                if (ext.isNotBlank()) {
                    Text(
                        text = ext,
                        color = colors.textSecondary,
                        fontSize = 11.sp
                    )
                    Text(
                        text = "·",
                        color = colors.textSecondary,
                        fontSize = 11.sp
                    )
                }
                // File size
                Text(
                    text = formatFileSize(file.size),
                    color = colors.textSecondary,
                    fontSize = 11.sp
                )
                // Direction arrow (if available)
                file.direction?.let { dir ->
                    Text(
                        text = "·",
                        color = colors.textSecondary,
                        fontSize = 11.sp
                    )
                    // SEND shows an up arrow. Any other direction shows a down arrow, and a null
                    // direction shows neither the arrow nor its separator.
                    Text(
                        text = if (dir == TransferDirection.SEND) "↑" else "↓",
                        color = colors.textSecondary,
                        fontSize = 11.sp
                    )
                }
                // Date
                Text(
                    text = "·",
                    color = colors.textSecondary,
                    fontSize = 11.sp
                )
                // Memoised on createdAt. Because formatDate reads the system zone, a change of
                // time zone shows only once the timestamp or the composition changes.
                Text(
                    text = remember(file.createdAt) { formatDate(file.createdAt) },
                    color = colors.textSecondary,
                    fontSize = 11.sp
                )
            }
        }

    }
}

/**
 * Shows a faint icon and a message that match the active tab. It appears only when filteredFiles
 * is empty.
 */
@Composable
private fun SharedMediaEmptyState(tab: SharedMediaTab) {
    val colors = MaterialTheme.prvcColors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Icon(
            imageVector = emptyStateIcon(tab),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = colors.textPrimary.copy(alpha = 0.25f)
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = emptyStateMessage(tab),
            color = colors.textSecondary,
            fontSize = 13.sp
        )
    }
}

// ── Helpers ─────────────────────────────────────────────────────────────

/** Maps MIME types to appropriate file-type icons. */
private fun fileTypeIcon(mimeType: String?): ImageVector = when {
    // The null case comes first so the later branches can call startsWith on a non-null string.
    // Every other non-null type, such as video/ or text/, falls through to the document icon.
    mimeType == null -> Icons.AutoMirrored.Filled.InsertDriveFile
    mimeType.startsWith("image/") -> Icons.Filled.Image
    mimeType.startsWith("audio/") -> Icons.Filled.AudioFile
    else -> Icons.Filled.Description
}

/** Returns a tint for various file types. */
private fun fileTypeColor(mimeType: String?): Color = when {
    // Null and unmatched types share one tint. Only image/ and audio/ get their own tints.
    mimeType == null -> Color(0xFF7387EB)
    mimeType.startsWith("image/") -> Color(0xFFC6A4FF)
    mimeType.startsWith("audio/") -> Color(0xFFFFBB66)
    else -> Color(0xFF7387EB)
}

/**
 * A when over the enum with no else branch must cover every entry. Adding a SharedMediaTab entry
 * will fail to compile here and in emptyStateMessage until both handle it.
 */
private fun emptyStateIcon(tab: SharedMediaTab): ImageVector = when (tab) {
    SharedMediaTab.ALL -> Icons.AutoMirrored.Filled.InsertDriveFile
    SharedMediaTab.IMAGES -> Icons.Filled.Image
    SharedMediaTab.DOCUMENTS -> Icons.Filled.Description
    SharedMediaTab.VOICE -> Icons.Filled.AudioFile
}

private fun emptyStateMessage(tab: SharedMediaTab): String = when (tab) {
    SharedMediaTab.ALL -> "No shared files"
    SharedMediaTab.IMAGES -> "No images"
    SharedMediaTab.DOCUMENTS -> "No documents"
    SharedMediaTab.VOICE -> "No voice messages"
}

/**
 * Uses 1024-based units. 1023 gives "1023 B", and 1536 gives "1 KB" because integer division drops
 * the fraction. 1048576 gives "1.0 MB". Negative sizes land in the bytes branch. The MB figure is
 * formatted in the default locale, so its decimal mark can be a comma.
 */
private fun formatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}

/**
 * Turns epoch milliseconds into a day in the device's zone. A timestamp near midnight UTC can
 * therefore show as different dates on devices in different zones.
 */
private fun formatDate(timestampMs: Long): String =
    Instant.ofEpochMilli(timestampMs).atZone(ZoneId.systemDefault())
        .format(DATE_FORMATTER)
