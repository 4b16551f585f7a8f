package com.cymevio.android.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

private const val TAG = "OpenFileWithViewer"

/** Folder under filesDir that the app's FileProvider shares (res/xml/file_paths). */
private const val TRANSFERS_DIR = "transfers"

/**
 * Opens [file] in an external viewer (ACTION_VIEW) through the app's FileProvider,
 * `${packageName}.fileprovider`, granting the viewer read access to that one URI.
 *
 * Only files inside filesDir/transfers are opened; any other path, a missing file or a device
 * with no viewer for the type gives false. Without [mimeType] the type comes from the extension,
 * and the wildcard type when that is unknown.
 */
fun openFileWithViewer(context: Context, file: File, mimeType: String?): Boolean {
    return try {
        // Canonical paths, so ".." segments and symlinks cannot leave the transfers folder.
        val target = file.canonicalFile
        val allowedDir = File(context.filesDir, TRANSFERS_DIR).canonicalFile
        if (!target.toPath().startsWith(allowedDir.toPath()) || !target.isFile) {
            Log.w(TAG, "Refusing to open a file outside the transfers folder")
            return false
        }
        val type = mimeType?.takeIf { it.isNotBlank() }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(target.extension.lowercase())
            ?: "*/*"
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", target)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, type)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The context may be the application, which needs a new task to start an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "No app can open this file type")
        false
    } catch (e: IllegalArgumentException) {
        // FileProvider refuses a path its file_paths do not cover.
        Log.w(TAG, "FileProvider refused the file: ${e.message}")
        false
    }
}
