/*
 * Backs a data-and-storage settings screen with one state flow that combines saved user
 * preferences with a one-time summary of transfer file sizes. On construction it starts collecting
 * the preferences flow into that state and launches the storage scan, both in the view model
 * scope. Most setting handlers save through the preferences repository and copy the value into
 * state only after the save returns. Chunk size is the exception: its text is edited freely, then
 * validated and shown before it is saved on commit.
 */
package com.cymevio.android.presentation.screens.settings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.model.UserPreferences
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.UserPreferencesRepository
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class DataStorageSettingsViewModel @Inject constructor(
    private val userPreferencesRepository: UserPreferencesRepository,
    private val fileStorageRepository: FileStorageRepository
) : ViewModel() {

    companion object {
        private const val TAG = "DataStorageVM"
    }

    /**
     * Single source of screen state; every writer uses update, which merges only its own fields,
     * so the preference observer and the storage scan never wipe each other's values.
     */
    private val _uiState = MutableStateFlow(DataStorageSettingsUiState())
    val uiState: StateFlow<DataStorageSettingsUiState> = _uiState.asStateFlow()

    init {
        observePreferences()
        loadStorageSummary()
    }

    private fun observePreferences() {
        // Each emission also resets chunkSizeText from the saved number. Because catch completes
        // the flow, after one upstream failure the state stops following later preference changes.
        userPreferencesRepository.userPreferences
            .onEach { prefs ->
                _uiState.update { state ->
                    state.copy(
                        compressImages = prefs.compressImages,
                        imageQuality = prefs.imageQuality,
                        chunkSize = prefs.chunkSize,
                        chunkSizeText = prefs.chunkSize.toString(),
                        searchProvider = prefs.searchProvider
                    )
                }
            }
            .catch { e ->
                if (e !is CancellationException) {
                    Log.w(TAG, "Preferences observation failed", e)
                }
            }
            .launchIn(viewModelScope)
    }

    fun onToggleCompressImages(enabled: Boolean) {
        viewModelScope.launch {
            try {
                // If the save throws, the coroutine returns early and the state keeps its old
                // value. Cancellation is rethrown so the scope can still cancel normally.
                userPreferencesRepository.setCompressImages(enabled)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@launch
            }
            _uiState.update { it.copy(compressImages = enabled) }
        }
    }

    fun onImageQualityChanged(quality: String) {
        viewModelScope.launch {
            try {
                userPreferencesRepository.setImageQuality(quality)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@launch
            }
            _uiState.update { it.copy(imageQuality = quality) }
        }
    }

    fun onChunkSizeTextChanged(text: String) {
        // Keeps only digit characters, so "12a3" becomes "123". The numeric chunkSize stays
        // unchanged until onChunkSizeCommit runs.
        val filtered = text.filter { it.isDigit() }
        _uiState.update { it.copy(chunkSizeText = filtered) }
    }

    fun onChunkSizeCommit() {
        // Empty text, or digits too long for an Int such as "99999999999", make toIntOrNull return
        // null, so the default is used before clamping.
        val value = _uiState.value.chunkSizeText.toIntOrNull() ?: UserPreferences.DEFAULT_CHUNK_SIZE
        val clamped = value.coerceIn(UserPreferences.MIN_CHUNK_SIZE, UserPreferences.MAX_CHUNK_SIZE)
        // State is updated before the save is launched, so the field shows the clamped value at
        // once even if saving later fails.
        _uiState.update { it.copy(chunkSize = clamped, chunkSizeText = clamped.toString()) }
        viewModelScope.launch {
            try {
                userPreferencesRepository.setChunkSize(clamped)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed save is ignored; the UI already shows the clamped value.
            }
        }
    }

    private fun loadStorageSummary() {
        viewModelScope.launch {
            try {
                // The two reads run one after the other on the IO dispatcher. If either throws, no
                // size field is updated.
                val files = withContext(Dispatchers.IO) {
                    fileStorageRepository.getTransferFiles()
                }
                val storeForwardSize = withContext(Dispatchers.IO) {
                    fileStorageRepository.getStoreForwardSizeBytes()
                }
                val totalSize = files.sumOf { it.size }
                // Files with a null MIME type or any other prefix count only toward other. For
                // example, 100 bytes of image/png, 50 bytes of audio/ogg and 30 bytes with no type
                // give total 180, image 100, audio 50 and other 30.
                val imageSize = files.filter { it.mimeType?.startsWith("image/") == true }.sumOf { it.size }
                val audioSize = files.filter { it.mimeType?.startsWith("audio/") == true }.sumOf { it.size }
                val otherSize = totalSize - imageSize - audioSize
                _uiState.update { state ->
                    state.copy(
                        totalTransferBytes = totalSize,
                        storeForwardBytes = storeForwardSize,
                        imageBytes = imageSize,
                        audioBytes = audioSize,
                        otherBytes = otherSize,
                        fileCount = files.size
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the message is logged, and the summary fields keep their earlier values
                // because the scan runs only once, from init.
                Log.e(TAG, "Failed to load storage summary: ${e.message}")
            }
        }
    }

    /**
     * Follows the same pattern: save first, then update the state only if the save succeeded.
     */
    fun onSearchProviderChanged(provider: String) {
        viewModelScope.launch {
            try {
                userPreferencesRepository.setSearchProvider(provider)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@launch
            }
            _uiState.update { it.copy(searchProvider = provider) }
        }
    }
}
