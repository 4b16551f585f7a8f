/*
 * Loads storage usage for transferred files, queued data and shared files into one state flow, and
 * lets the screen sort, select and delete files. All figures come from refreshAllSuspend, which
 * the init block runs once and each delete method runs again after its repository calls succeed.
 * Delete methods run on viewModelScope under one mutex, so only one delete and its refresh run at
 * a time. Tab, sort, selection and dialog changes only rewrite the state and make no repository
 * calls.
 */
package com.cymevio.android.presentation.screens.storage

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.model.FileItem
import com.cymevio.android.domain.model.StorageSortOption
import com.cymevio.android.domain.repository.FileStagingStorage
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.FileTransferRepository
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.presentation.components.SharedMediaTab
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "StorageSettingsVM"

@HiltViewModel
class StorageSettingsViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val fileStorageRepository: FileStorageRepository,
    private val fileTransferRepository: FileTransferRepository,
    private val fileStagingStorage: FileStagingStorage
) : ViewModel() {

    private val _uiState = MutableStateFlow(StorageSettingsUiState())
    val uiState: StateFlow<StorageSettingsUiState> = _uiState.asStateFlow()

    /**
     * Held by every delete method for its whole body, including the refresh at its end, so a
     * second delete waits for the first. The refresh in init does not take this lock.
     */
    private val fileOpMutex = Mutex()

    init {
        viewModelScope.launch {
            refreshAllSuspend()
        }
    }

    /**
     * Reads every source first and publishes them with a single state update, so the screen never
     * sees half-updated numbers. On any failure other than cancellation it only clears isLoading,
     * and the earlier figures stay on screen.
     */
    private suspend fun refreshAllSuspend() {
        try {
            val files = fileStorageRepository.getTransferFiles()

            // Queued data counts both the store-and-forward store and the staging area
            val meshBytes = fileStorageRepository.getStoreForwardSizeBytes()
            val stagingBytes = fileStagingStorage.getFileStagingSizeBytes()
            val totalQueueBytes = meshBytes + stagingBytes
            val diskSpace = fileStagingStorage.getAvailableDiskSpace()

            // Files are bucketed by MIME prefix, and a null or other type counts as a document.
            // Example: sizes 2000 (image/png), 500 (audio/ogg) and 300 (null) give images 2000,
            // voice 500, docs 300, and a total of 2800.
            var images = 0L
            var voice = 0L
            var docs = 0L
            for (file in files) {
                when {
                    file.mimeType?.startsWith("image/") == true -> images += file.size
                    file.mimeType?.startsWith("audio/") == true -> voice += file.size
                    else -> docs += file.size
                }
            }

            val contactBreakdown = messageRepository.getFileStorageByContact()
            val allFiles = messageRepository.getAllSharedFiles()

            // The sort option is read from the state inside the update, so the freshly loaded list
            // keeps the order the user last chose.
            _uiState.update { state ->
                state.copy(
                    isLoading = false,
                    totalTransferBytes = files.sumOf { it.size },
                    imageBytes = images,
                    documentBytes = docs,
                    voiceBytes = voice,
                    storeForwardBytes = totalQueueBytes,
                    availableDiskSpace = diskSpace,
                    fileCount = files.size,
                    perChatStorage = contactBreakdown,
                    allFiles = sortFiles(allFiles, state.sortOption)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the general catch below.
            throw e
        } catch (e: Exception) {
            Log.e("StorageSettingsVM", "Failed to load storage data: ${e.message}")
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    /**
     * Re-sorts the list already in memory and does not reload from the repositories.
     */
    fun selectSortOption(option: StorageSortOption) {
        _uiState.update { state ->
            state.copy(
                sortOption = option,
                allFiles = sortFiles(state.allFiles, option)
            )
        }
    }

    /**
     * Both orders put the largest or newest first. The sorts are stable, so files that tie keep
     * their incoming order.
     */
    private fun sortFiles(files: List<FileItem>, option: StorageSortOption): List<FileItem> {
        return when (option) {
            StorageSortOption.SIZE -> files.sortedByDescending { it.size }
            StorageSortOption.DATE -> files.sortedByDescending { it.createdAt }
        }
    }

    /**
     * Changing tabs also leaves selection mode and empties the selection.
     */
    fun selectMediaTab(tab: SharedMediaTab) {
        _uiState.update { state ->
            state.copy(
                selectedTab = tab,
                isSelectionMode = false,
                selectedMessageIds = emptySet()
            )
        }
    }

    /**
     * The new selection is computed from the old mode. Turning the mode on keeps any existing ids,
     * and turning it off clears them.
     */
    fun toggleSelectionMode() {
        _uiState.update { state ->
            state.copy(
                isSelectionMode = !state.isSelectionMode,
                selectedMessageIds = if (state.isSelectionMode) emptySet() else state.selectedMessageIds
            )
        }
    }

    /**
     * Works on a copy, so the set held by the current state is never mutated in place. A second
     * toggle of the same id removes it.
     */
    fun toggleFileSelection(messageId: String) {
        _uiState.update { state ->
            val newSelected = state.selectedMessageIds.toMutableSet()
            if (newSelected.contains(messageId)) {
                newSelected.remove(messageId)
            } else {
                newSelected.add(messageId)
            }
            state.copy(selectedMessageIds = newSelected)
        }
    }

    /**
     * Removes the file on disk first, then its message row if it has one. If either step throws,
     * the error is logged and the refresh is skipped.
     */
    fun deleteSingleFile(file: FileItem) {
        viewModelScope.launch {
            fileOpMutex.withLock {
                try {
                    fileStorageRepository.deleteTransferFilesAtPaths(listOf(file.path))
                    file.messageId?.let { messageRepository.deleteFileMessagesByIds(listOf(it)) }
                    refreshAllSuspend()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("StorageSettingsVM", "Failed to delete file: ${e.message}")
                }
            }
        }
    }

    fun deleteSelectedFiles() {
        viewModelScope.launch {
            fileOpMutex.withLock {
                try {
                    val currentState = _uiState.value
                    val selectedIds = currentState.selectedMessageIds
                    // Only files in the state's filteredFiles whose message id is selected are
                    // deleted. A file with a null id never matches.
                    val filesToDelete = currentState.filteredFiles.filter { it.messageId in selectedIds }

                    // With no match, the method returns without leaving selection mode and without
                    // refreshing.
                    if (filesToDelete.isEmpty()) return@withLock

                    fileStorageRepository.deleteTransferFilesAtPaths(filesToDelete.map { it.path })
                    val messageIds = filesToDelete.mapNotNull { it.messageId }
                    if (messageIds.isNotEmpty()) {
                        messageRepository.deleteFileMessagesByIds(messageIds)
                    }

                    // Selection is reset before the refresh, so the reloaded list does not show
                    // stale checkmarks.
                    _uiState.update { it.copy(isSelectionMode = false, selectedMessageIds = emptySet()) }
                    refreshAllSuspend()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("StorageSettingsVM", "Failed to delete selected files: ${e.message}")
                }
            }
        }
    }

    fun deleteFilesForContact(contactId: String) {
        viewModelScope.launch {
            fileOpMutex.withLock {
                try {
                    // Paths are read before the rows are deleted, because the disk cleanup at the
                    // end uses this list and does not query again. Queued transfers to the contact
                    // are cancelled as well.
                    val paths = messageRepository.getAllFilePathsForContact(contactId)
                    messageRepository.deleteSharedFilesForContact(contactId)
                    fileTransferRepository.cancelQueuedFilesForContact(contactId)

                    if (paths.isNotEmpty()) {
                        fileStorageRepository.deleteTransferFilesAtPaths(paths)
                    }

                    refreshAllSuspend()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("StorageSettingsVM", "Failed to delete files for contact: ${e.message}")
                }
            }
        }
    }

    fun deleteAllFiles() {
        viewModelScope.launch {
            fileOpMutex.withLock {
                try {
                    // Same order as the per-contact delete, but it also empties all transfers and
                    // all staged data before removing the files on disk.
                    val paths = messageRepository.getAllFileLocalPaths()
                    messageRepository.deleteAllFileMessages()
                    fileTransferRepository.deleteAll()
                    fileStagingStorage.deleteAllFileStagingData()

                    if (paths.isNotEmpty()) {
                        fileStorageRepository.deleteTransferFilesAtPaths(paths)
                    }

                    // The confirm dialog closes only on success. If a step throws,
                    // showDeleteAllConfirm stays true.
                    _uiState.update {
                        it.copy(
                            showDeleteAllConfirm = false,
                            isSelectionMode = false,
                            selectedMessageIds = emptySet()
                        )
                    }
                    refreshAllSuspend()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("StorageSettingsVM", "Failed to delete all files: ${e.message}")
                }
            }
        }
    }

    /**
     * Clears only staged data and transfer records. Stored files and messages are kept, and the
     * dialog stays open if a step fails.
     */
    fun clearOfflineQueue() {
        viewModelScope.launch {
            fileOpMutex.withLock {
                try {
                    fileStagingStorage.deleteAllFileStagingData()
                    fileTransferRepository.deleteAll()
                    _uiState.update { it.copy(showClearQueueConfirm = false) }
                    refreshAllSuspend()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("StorageSettingsVM", "Failed to clear offline queue: ${e.message}")
                }
            }
        }
    }

    /**
     * These four only toggle dialog flags. The actions they confirm reset the flag themselves once
     * they succeed.
     */
    fun showDeleteAllConfirm() {
        _uiState.update { it.copy(showDeleteAllConfirm = true) }
    }

    fun dismissDeleteAllConfirm() {
        _uiState.update { it.copy(showDeleteAllConfirm = false) }
    }

    fun showClearQueueConfirm() {
        _uiState.update { it.copy(showClearQueueConfirm = true) }
    }

    fun dismissClearQueueConfirm() {
        _uiState.update { it.copy(showClearQueueConfirm = false) }
    }
}
