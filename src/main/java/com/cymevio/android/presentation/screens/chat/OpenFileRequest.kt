/*
 * Turns a local path into a content URI and MIME type for opening, but only for existing files
 * under the app's transfers directory.
 */
package com.cymevio.android.presentation.screens.chat

import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

internal fun ChatViewModel.buildFileOpenRequest(localPath: String, knownMimeType: String?): FileOpenRequest? {
    return try {
        val file = File(localPath).canonicalFile
        // Only files inside the app's transfers directory may be opened
        val allowedDir = File(application.filesDir, "transfers").canonicalFile
        // Both paths are canonical, so ".." and symlinks are resolved first. Path.startsWith
        // compares whole name segments, so "transfers2/a" does not match "transfers".
        if (!file.toPath().startsWith(allowedDir.toPath())) return null
        if (!file.exists()) return null

        val mimeType = knownMimeType ?: MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val contentUri = FileProvider.getUriForFile(application, "${application.packageName}.fileprovider", file)
        FileOpenRequest(uri = contentUri, mimeType = mimeType)
    } catch (e: Exception) {
        null
    }
}
