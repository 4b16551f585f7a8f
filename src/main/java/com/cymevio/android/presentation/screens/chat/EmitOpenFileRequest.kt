/*
 * Builds the file-open request off the main thread, then emits it to the view model's request
 * stream.
 */
package com.cymevio.android.presentation.screens.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.emitOpenFileRequest(localPath: String, knownMimeType: String?) {
    val request = withContext(Dispatchers.IO) {
        buildFileOpenRequest(localPath, knownMimeType)
    }
    // A null request means the path was rejected or an error occurred, so nothing is emitted.
    if (request != null) _fileOpenRequest.emit(request)
}
