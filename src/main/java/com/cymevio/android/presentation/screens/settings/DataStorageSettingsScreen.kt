/*
 * Draws the data and storage settings from DataStorageSettingsViewModel's state and sends every
 * change back to it. The screen has four parts: a read-only breakdown of storage, an
 * image-compression switch with quality choices, a chunk-size text field and a search-provider
 * picker. The chunk size is the only free-text input. Its raw text is forwarded on every
 * keystroke, and a separate commit call is made when Done is pressed or when the field loses
 * focus. The caption, switch row and option row composables are shared with the message settings
 * screen.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.domain.model.UserPreferences
import com.cymevio.android.presentation.components.GlassSurface
import com.cymevio.android.presentation.components.PRVCDivider
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.util.formatFileSize

/**
 * Data and storage preferences: image compression and quality, transfer chunk size, search
 * provider, and a summary of the space in use.
 */
@Composable
fun DataStorageSettingsScreen(
    onNavigateBack: () -> Unit,
    viewModel: DataStorageSettingsViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // This flag holds the previous focus state across recompositions, so the focus callback can
    // spot a focused-to-unfocused change. It lives in the composition, not in the view model, and
    // resets when the screen leaves.
    var chunkFieldFocused by remember { mutableStateOf(false) }
    // In the column's modifier chain, innerPadding is applied outside the scroll, so the scrolling
    // area stays clear of the page bar, while the 16 dp padding is inside the scroll and moves
    // with the content.
    SettingsPage(title = "Data and Storage", onBackClick = onNavigateBack) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // The header uses totalStorageBytes directly; it is not summed from the rows below,
            // which come from separate state fields.
            SettingsSectionTitle("Storage used: ${formatFileSize(uiState.totalStorageBytes)}")
            GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
                Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
                    // The file count appears in the label, and the size shown beside it is
                    // totalTransferBytes.
                    SummaryLine("Files (${uiState.fileCount})", uiState.totalTransferBytes)
                    SummaryLine("Images", uiState.imageBytes)
                    SummaryLine("Audio", uiState.audioBytes)
                    SummaryLine("Other", uiState.otherBytes)
                    SummaryLine("Offline queue", uiState.storeForwardBytes)
                }
            }
            Spacer(Modifier.height(16.dp))
            SettingsSectionTitle("Images")
            GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                    SettingsSwitchRow(
                        label = "Compress images",
                        checked = uiState.compressImages,
                        onCheckedChange = viewModel::onToggleCompressImages,
                        tag = "compressImagesSwitch"
                    )
                    // The quality choices are drawn only while compression is on. Switching
                    // compression off hides them but does not touch imageQuality here.
                    if (uiState.compressImages) {
                        // Each option is preceded by a divider, so the first divider separates the
                        // switch from the options. A row is selected only when it equals
                        // imageQuality, so a stored value that is not in the list leaves every row
                        // unselected.
                        UserPreferences.IMAGE_QUALITY_OPTIONS.forEach { option ->
                            PRVCDivider()
                            SettingsOptionRow(
                                label = "Quality $option",
                                selected = uiState.imageQuality == option,
                                onClick = { viewModel.onImageQualityChanged(option) }
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // The 16-64 KB range appears only in this caption; the composable itself passes the
            // typed text through without any range check.
            SettingsSectionTitle("File transfer chunk size (16-64 KB)")
            GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
                Row(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The field shows chunkSizeText exactly as the view model holds it. Pressing
                    // Done commits directly without clearing focus, so leaving the field
                    // afterwards calls onChunkSizeCommit a second time.
                    androidx.compose.foundation.text.BasicTextField(
                        value = uiState.chunkSizeText,
                        onValueChange = viewModel::onChunkSizeTextChanged,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("chunkSizeField")
                            .onFocusChanged {
                                // Compose reports the field once, unfocused, as it first appears:
                                // only losing a focus it had commits the typed value.
                                if (chunkFieldFocused && !it.isFocused) viewModel.onChunkSizeCommit()
                                // The flag is updated only after the check, so the comparison
                                // above always sees the previous focus state.
                                chunkFieldFocused = it.isFocused
                            },
                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                            color = MaterialTheme.prvcColors.textPrimary
                        ),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { viewModel.onChunkSizeCommit() })
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("KB", color = MaterialTheme.prvcColors.textSecondary)
                }
            }
            Spacer(Modifier.height(16.dp))
            // The current choice comes from searchProvider, and each pick is passed straight to
            // onSearchProviderChanged.
            SettingsOptionsCard(
                title = "Search provider",
                options = UserPreferences.SEARCH_PROVIDER_OPTIONS,
                selected = uiState.searchProvider,
                onSelect = viewModel::onSearchProviderChanged
            )
        }
    }
}

/**
 * The label takes all spare width through weight(1f), which pushes the formatted size to the right
 * edge.
 */
@Composable
private fun SummaryLine(label: String, bytes: Long) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.prvcColors.textPrimary, fontSize = 14.sp)
        Text(formatFileSize(bytes), color = MaterialTheme.prvcColors.textSecondary, fontSize = 14.sp)
    }
}
