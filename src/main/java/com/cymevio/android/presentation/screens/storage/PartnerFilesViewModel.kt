/*
 * Shows and deletes the files shared with one contact, whose id comes from the navigation
 * arguments. On creation it looks up the contact's alias, then loads the file list into a single
 * StateFlow. Selection toggles change only that state. Each delete runs under one mutex, removes
 * the files on disk and then their messages, and finally reloads the list from the message
 * repository. Errors other than cancellation are logged and leave the current state as it was.
 */
package com.cymevio.android.presentation.screens.storage

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.model.FileItem
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.FileTransferRepository
import com.cymevio.android.domain.repository.MessageRepository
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

private const val TAG = "PartnerFilesVM"

@HiltViewModel
class PartnerFilesViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val fileStorageRepository: FileStorageRepository,
    private val fileTransferRepository: FileTransferRepository
) : ViewModel() {

    /**
     * Throws at construction if the "contactId" argument is absent, so every later repository call
     * has a non-null id.
     */
    val contactId: String = requireNotNull(savedStateHandle.get<String>("contactId"))

    private val _uiState = MutableStateFlow(PartnerFilesUiState())
    val uiState: StateFlow<PartnerFilesUiState> = _uiState.asStateFlow()
    /**
     * Serializes deletions so that one delete and its reload finish before the next starts. The
     * selected-files snapshot is therefore read after any earlier delete has refreshed the list.
     */
    private val fileOpMutex = Mutex()

    init {
        viewModelScope.launch {
            try {
                val contact = contactRepository.getContact(contactId)
                // Falls back to the first 8 characters of the id when no contact is found. For
                // example, "abcdef123456" becomes "abcdef12". An id shorter than 8 characters is
                // kept whole.
                _uiState.update { it.copy(contactAlias = contact?.alias ?: contactId.take(8)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e("PartnerFilesVM", "Failed to load contact: ${e.message}")
            }
            // Runs even when the contact lookup failed, because that exception is caught above.
            loadFilesSuspend()
        }
    }

    /**
     * Replaces the file list with a fresh query. If the query fails, the previous list stays,
     * which on first load is the empty default.
     */
    private suspend fun loadFilesSuspend() {
        try {
            val files = messageRepository.getSharedFilesForContact(contactId)
            _uiState.update { it.copy(files = files) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e("PartnerFilesVM", "Failed to load files: ${e.message}")
        }
    }

    fun toggleSelectionMode() {
        _uiState.update { current ->
            if (current.isSelectionMode) current.copy(isSelectionMode = false, selectedMessageIds = emptySet())
            else current.copy(isSelectionMode = true)
        }
    }

    fun toggleFileSelection(messageId: String) {
        _uiState.update { current ->
            val next = current.selectedMessageIds.toMutableSet()
            // Flips membership. Toggling the same id twice returns the set to its original
            // contents.
            if (next.contains(messageId)) next.remove(messageId) else next.add(messageId)
            current.copy(selectedMessageIds = next)
        }
    }

    fun deleteSingleFile(file: FileItem) {
        viewModelScope.launch {
            fileOpMutex.withLock {
                try {
                    fileStorageRepository.deleteTransferFilesAtPaths(listOf(file.path))
                    // A file with no messageId has only its disk copy removed. No message row is
                    // deleted for it.
                    file.messageId?.let { messageRepository.deleteFileMessagesByIds(listOf(it)) }
                    loadFilesSuspend()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    android.util.Log.e("PartnerFilesVM", "Failed to delete file: ${e.message}")
                }
            }
        }
    }

    fun deleteSelectedFiles() {
        viewModelScope.launch {
            fileOpMutex.withLock {
                try {
                    val current = _uiState.value
                    // Keeps only listed files whose messageId is in the selection. A file with a
                    // null messageId can never match, because the set holds only non-null strings.
                    val toDelete = current.files.filter { current.selectedMessageIds.contains(it.messageId) }
                    // Nothing selected means nothing is deleted. Selection mode stays on in that
                    // case.
                    if (toDelete.isEmpty()) return@withLock

                    fileStorageRepository.deleteTransferFilesAtPaths(toDelete.map { it.path })
                    val idsToDelete = toDelete.mapNotNull { it.messageId }
                    if (idsToDelete.isNotEmpty()) {
                        messageRepository.deleteFileMessagesByIds(idsToDelete)
                    }

                    // The selection is cleared only after both deletions succeed. On an exception,
                    // the selection and mode remain so the user can retry.
                    _uiState.update { it.copy(isSelectionMode = false, selectedMessageIds = emptySet()) }
                    loadFilesSuspend()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    android.util.Log.e("PartnerFilesVM", "Failed to delete selected files: ${e.message}")
                }
            }
        }
    }

}
