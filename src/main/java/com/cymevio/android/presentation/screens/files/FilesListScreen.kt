/*
 * Shows the device's transfer files from FilesListViewModel inside a settings page: a header with
 * the file count, a spinner while loading and a Refresh button, then one row per file with its
 * name, formatted size and a Delete button. The screen only reads uiState and forwards taps to
 * viewModel.loadFiles and viewModel.deleteFile. Each change the view model makes reaches the
 * screen as a new uiState and redraws the header and list.
 */
package com.cymevio.android.presentation.screens.files

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.presentation.components.PRVCDivider
import com.cymevio.android.presentation.components.glassCard
import com.cymevio.android.presentation.screens.settings.SettingsPage
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.util.formatFileSize

/**
 * The transfer files on this device, with Refresh and a Delete per file.
 */
@Composable
fun FilesListScreen(
    onBackClick: () -> Unit,
    viewModel: FilesListViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so a
    // change made in the background shows once the screen is visible again.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    SettingsPage(title = "Files", onBackClick = onBackClick) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${uiState.files.size} files",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.prvcColors.textSecondary,
                    fontSize = 14.sp
                )
                // The spinner sits next to the count and does not replace the list. Refresh has no
                // enabled flag, so it can be tapped again while a load is still running.
                if (uiState.isLoading) CircularProgressIndicator(modifier = Modifier.padding(4.dp))
                TextButton(onClick = viewModel::loadFiles) { Text("Refresh") }
            }
            LazyColumn(modifier = Modifier.fillMaxWidth().glassCard()) {
                // Rows are keyed by path, and LazyColumn requires unique keys, so two entries with
                // the same path in uiState.files would throw at composition.
                items(uiState.files, key = { it.path }) { file ->
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the text column whatever width the Delete button
                        // leaves. Together with maxLines = 1 and the ellipsis, this keeps a long
                        // name from pushing the button off the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(file.name, color = MaterialTheme.prvcColors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(formatFileSize(file.size), color = MaterialTheme.prvcColors.textSecondary, fontSize = 12.sp)
                        }
                        // Delete passes file.name, not the path used as the row key. The row goes
                        // away only when the view model emits a uiState without it.
                        TextButton(onClick = { viewModel.deleteFile(file.name) }) {
                            Text("Delete", color = PRVCColors.Unverified, fontSize = 13.sp)
                        }
                    }
                    PRVCDivider()
                }
            }
        }
    }
}
