/*
 * Holds the files screen state and loads or deletes transfer files through the repository on the
 * IO dispatcher. Loading starts on construction, and every result is written back to one StateFlow
 * that the UI observes. A delete removes the entry from the current list by name instead of
 * reloading. Failures are logged and leave the list unchanged, while coroutine cancellation is
 * rethrown so the scope can stop.
 */
package com.cymevio.android.presentation.screens.files

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.repository.FileStorageRepository
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class FilesListViewModel @Inject constructor(
    private val fileStorageRepository: FileStorageRepository
) : ViewModel() {

    companion object {
        private const val TAG = "FilesListVM"
    }

    private val _uiState = MutableStateFlow(FilesListUiState())
    val uiState: StateFlow<FilesListUiState> = _uiState.asStateFlow()

    init {
        loadFiles()
    }

    fun loadFiles() {
        // The flag is set before the coroutine launches, so observers see loading at once; the
        // first overlapping call to finish clears it.
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            try {
                val files = withContext(Dispatchers.IO) {
                    fileStorageRepository.getTransferFiles()
                }
                _uiState.update {
                    it.copy(files = files, isLoading = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load files: ${e.message}", e)
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun deleteFile(fileName: String) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    fileStorageRepository.deleteTransferFile(fileName)
                }
                _uiState.update {
                    // Drops every entry with that name: deleting "a.txt" from [a.txt, b.txt]
                    // leaves [b.txt].
                    it.copy(files = it.files.filter { f -> f.name != fileName })
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete file: ${e.message}", e)
            }
        }
    }
}
