/*
 * Drives the chat screen's attachment flow. It changes menu and voice-recorder flags in
 * ChatUiState only through the updateState callback. Picked files go through one of two paths,
 * both running in the supplied scope. sendAttachmentDirect checks the size limit and may
 * recompress images; sendFileAtUri sends the file as is. Both copy the file into send staging and
 * hand a QueuedSendRequest to FileSendQueueManager. Cancellation goes to the same manager, either
 * by file id or by this coordinator's contactId.
 */
package com.cymevio.android.presentation.screens.chat

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.QueuedSendRequest
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.service.messaging.EnqueueResult
import com.cymevio.android.service.messaging.FileSendQueueManager
import com.cymevio.android.service.messaging.FileTransferService
import com.cymevio.android.util.compressImage
import com.cymevio.android.util.isImageUri
import com.cymevio.android.util.toMediaLocation
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles all file attachment, image compression, file enqueue,
 * and transfer cancellation logic.
 */
internal class AttachmentCoordinator(
    val application: Application,
    private val contactId: String,
    val fileStorageRepository: FileStorageRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val fileSendQueueManager: FileSendQueueManager,
    private val scope: CoroutineScope,
    private val updateState: ((ChatUiState) -> ChatUiState) -> Unit,
    private val readState: () -> ChatUiState
) {
    companion object {
        private const val TAG = "AttachmentCoordinator"
        private const val DIAG_TAG = "DIAG_Attachment"
        /**
         * Hard upper bound on any attachment. The per-preference limit in sendAttachmentDirect is
         * clamped to this value, so 100 MB is the largest size it can allow.
         */
        const val MAX_ATTACHMENT_SIZE_BYTES = 100L * 1024 * 1024 // 100 MB
    }

    /**
     * Toggles the menu instead of setting it, so a second tap on the attach control closes the
     * menu.
     */
    fun onAttachFile() {
        updateState {
            it.copy(
                showAttachmentMenu = !it.showAttachmentMenu
            )
        }
    }

    fun onDismissAttachmentMenu() {
        updateState {
            it.copy(
                showAttachmentMenu = false
            )
        }
    }

    /**
     * The camera, photo and document choices only close the menu here. Sending starts when a URI
     * is later passed to sendAttachmentDirect or sendFileAtUri.
     */
    fun onCameraSelected() {
        updateState {
            it.copy(
                showAttachmentMenu = false
            )
        }
    }

    fun onPhotosSelected() {
        updateState {
            it.copy(
                showAttachmentMenu = false
            )
        }
    }

    fun onDocumentsSelected() {
        updateState {
            it.copy(
                showAttachmentMenu = false
            )
        }
    }

    /**
     * Closes the attachment menu and opens the voice recorder in the same state update.
     */
    fun onVoiceSelected() {
        updateState {
            it.copy(
                showAttachmentMenu = false,
                showVoiceRecorder = true
            )
        }
    }

    fun onDismissVoiceRecorder() {
        updateState {
            it.copy(showVoiceRecorder = false)
        }
    }

    /**
     * Sends an attachment directly from a URI, compressing images when enabled.
     * [cameraTempFile], if given, is deleted once the attempt finishes.
     */
    fun sendAttachmentDirect(uri: Uri, cameraTempFile: File? = null) {
        // The menu is closed synchronously, before the coroutine starts, so the UI reacts even
        // while staging is still running.
        updateState {
            it.copy(
                showAttachmentMenu = false
            )
        }
        scope.launch {
            try {
                // A size of zero or less skips the limit check below, so a URI whose size cannot
                // be read is still sent.
                val fileSize = fileStorageRepository.getFileSize(uri.toMediaLocation())
                val chunkPrefs = userPreferencesRepository.userPreferences.first()
                // The limit is the chunk size in KB times the safe segment count, capped at
                // MAX_ATTACHMENT_SIZE_BYTES. The 1024L multiplier keeps the product in Long
                // arithmetic.
                val maxBytes = (chunkPrefs.chunkSize * 1024L * FileTransferService.MAX_SAFE_SEGMENT_COUNT)
                    .coerceAtMost(MAX_ATTACHMENT_SIZE_BYTES)
                if (fileSize > 0 && fileSize > maxBytes) {
                    // Integer division rounds down. A 104857600-byte cap shows as 100 MB, and a
                    // cap of about 50.5 MB shows as 50 MB.
                    val maxMb = maxBytes / (1024 * 1024)
                    updateState {
                        it.copy(error = "File too large. Maximum size is $maxMb MB.")
                    }
                    return@launch
                }

                val isImage = isImageUri(application, uri)
                if (BuildConfig.DEBUG) Log.d(DIAG_TAG, "[T3-UI] sendAttachmentDirect: isImage=$isImage")

                val originalFileName = resolveFileName(uri)
                val prefs = userPreferencesRepository.userPreferences.first()
                val shouldCompress = isImage && prefs.compressImages
                // Quality strings such as "80%" or " 80 " become 80. Anything that still does not
                // parse falls back to 25.
                val jpegQuality = prefs.imageQuality.replace("%", "").trim().toIntOrNull() ?: 25

                // Compression runs on the IO dispatcher only when the URI is an image and the
                // compressImages preference is on. Otherwise the original URI is passed through
                // unchanged.
                val finalUri = if (shouldCompress) {
                    withContext(Dispatchers.IO) {
                        compressImage(application, uri, jpegQuality = jpegQuality)
                    }
                } else uri

                // The file is treated as compressed only when compressImage returns a URI
                // different from the input.
                val wasCompressed = finalUri != uri
                if (wasCompressed && BuildConfig.DEBUG) Log.d(DIAG_TAG, "[T4-COMPRESS] Image compressed")

                // A compressed file gets a .jpg extension: "photo.png" becomes "photo.jpg". A name
                // with no dot keeps its whole text, so "photo" also becomes "photo.jpg".
                val fileName = if (wasCompressed) {
                    originalFileName.substringBeforeLast('.', originalFileName) + ".jpg"
                } else originalFileName

                // Copy to the send staging area before enqueueing
                val stagedPath = withContext(Dispatchers.IO) {
                    // The queue receives the path of the staged copy, not the source URI. This is
                    // why a rejected request must delete that copy itself.
                    fileStorageRepository.copyToSendStaging(finalUri.toMediaLocation(), fileName)
                }

                // Each request gets a fresh random UUID as its id.
                val result = fileSendQueueManager.enqueue(
                    QueuedSendRequest(
                        id = java.util.UUID.randomUUID().toString(),
                        contactId = contactId,
                        stagedFilePath = stagedPath,
                        displayFileName = fileName
                    )
                )

                // QueueFull shows an error and Queued shows the queue position. Sending shows
                // nothing here.
                when (result) {
                    is EnqueueResult.QueueFull -> {
                        // The staged copy is deleted because a full queue leaves nothing else
                        // holding it.
                        withContext(Dispatchers.IO) { File(stagedPath).delete() }
                        updateState {
                            it.copy(error = "Send queue full. Wait for current transfers to finish.")
                        }
                    }
                    is EnqueueResult.Queued -> {
                        updateState {
                            it.copy(snackbarMessage = "File queued (${result.position} in queue)")
                        }
                    }
                    is EnqueueResult.Sending -> Unit
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that scope cancellation is not reported as a failed
                // send.
                throw e
            } catch (e: Exception) {
                if (BuildConfig.DEBUG) Log.e(TAG, "Failed to send attachment: ${e.message}", e)
                updateState {
                    it.copy(error = "Failed to send attachment")
                }
            } finally {
                // Best-effort cleanup of the temporary capture file
                try {
                    // Runs on every outcome, including the early size-limit return, cancellation
                    // and errors. The camera temp file never outlives the attempt, and a failed
                    // delete is ignored.
                    cameraTempFile?.delete()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Same staging and enqueue steps as sendAttachmentDirect, but with no size-limit check, no
     * compression and no temp-file cleanup.
     */
    fun sendFileAtUri(uri: Uri) {
        if (BuildConfig.DEBUG) Log.d(DIAG_TAG, "[T3-UI] sendFileAtUri")
        updateState {
            it.copy(
                showAttachmentMenu = false
            )
        }
        scope.launch {
            try {
                // The name comes from the source URI and is also used as the staged file's name.
                val fileName = resolveFileName(uri)
                // Copy to the send staging area before enqueueing
                val stagedPath = withContext(Dispatchers.IO) {
                    fileStorageRepository.copyToSendStaging(uri.toMediaLocation(), fileName)
                }

                val result = fileSendQueueManager.enqueue(
                    QueuedSendRequest(
                        id = java.util.UUID.randomUUID().toString(),
                        contactId = contactId,
                        stagedFilePath = stagedPath,
                        displayFileName = fileName
                    )
                )

                when (result) {
                    is EnqueueResult.QueueFull -> {
                        // A full queue removes the staged copy, the same as in
                        // sendAttachmentDirect.
                        withContext(Dispatchers.IO) { File(stagedPath).delete() }
                        updateState {
                            it.copy(error = "Send queue full. Wait for current transfers to finish.")
                        }
                    }
                    is EnqueueResult.Queued -> {
                        updateState {
                            it.copy(snackbarMessage = "File queued (${result.position} in queue)")
                        }
                    }
                    is EnqueueResult.Sending -> Unit
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (BuildConfig.DEBUG) Log.e(TAG, "Failed to send file: ${e.message}", e)
                updateState {
                    it.copy(error = "Failed to send file")
                }
            }
        }
    }

    /**
     * Cancels a queued file transfer by its fileId. If no queued transfer has that
     * fileId, cancels the contact's active send instead. Always returns true.
     */
    fun cancelTransferIfActive(fileId: String): Boolean {
        if (BuildConfig.DEBUG) Log.d(DIAG_TAG, "[T5-CANCEL] User cancelled transfer $fileId")
        // Try to cancel from queue first (never sent yet), then mid-send
        scope.launch {
            // The queued entry is tried first. When nothing queued has this fileId, the contact's
            // active send is cancelled instead.
            val queuedCancelled = fileSendQueueManager.cancelQueued(fileId)
            if (!queuedCancelled) {
                // Not in queue — cancel the active send by contactId
                fileSendQueueManager.cancelActiveSend(contactId)
            }
        }
        // Returns before the launched cancellation has run, so true only means the request was
        // dispatched.
        return true
    }

    fun cancelTransfer() {
        if (BuildConfig.DEBUG) Log.d(DIAG_TAG, "[T5-CANCEL] User cancelled active transfer")
        // Called directly rather than in a coroutine, so cancelActiveSend here runs on the
        // caller's thread.
        fileSendQueueManager.cancelActiveSend(contactId)
    }

    /**
     * Resolves a display name on the IO dispatcher. Failures never propagate apart from
     * cancellation, and "file" is the final fallback.
     */
    private suspend fun resolveFileName(uri: Uri): String = withContext(Dispatchers.IO) {
        try {
            if (uri.scheme == "file") {
                return@withContext uri.path?.let { File(it).name } ?: "file"
            }
            // Other URIs are queried with no projection, and the DISPLAY_NAME column is read from
            // the first row.
            val fromContentResolver = application.contentResolver.query(
                uri,
                null,
                null,
                null,
                null
            )?.use { cursor ->
                val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A missing column or an empty cursor yields null, which drops through to the
                // fallbacks below.
                if (nameColumn >= 0 && cursor.moveToFirst()) cursor.getString(nameColumn) else null
            }
            // The order of fallbacks is display name, then the last path segment of the URI, then
            // "file".
            fromContentResolver ?: uri.lastPathSegment ?: "file"
        } catch (e: CancellationException) {
            // Cancellation is rethrown, while every other exception becomes the "file" name.
            throw e
        } catch (e: Exception) {
            "file"
        }
    }
}
