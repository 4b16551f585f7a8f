/*
 * Writes a report payload to a fixed file in the app cache, exposes it through a FileProvider
 * content URI, and wraps a JSON send intent in a chooser that grants read access. prepare runs on
 * the IO dispatcher inside a trace section and returns the chooser with the file, so the caller
 * can pass that file to cleanup once sharing ends.
 */
package com.cymevio.android.presentation.components

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.tracing.Trace
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the chooser intent for sharing the verification report and
 * removes the exported file afterwards.
 */
object AuditorMailIntent {
    /**
     * Prepared share artifact and launch intent.
     */
    data class Prepared(
        val intent: Intent,
        val exportFile: File,
    )

    /**
     * Materializes the Android export artifact and wraps it in a chooser intent.
     */
    suspend fun prepare(
        context: Context,
        payload: ByteArray,
        recipient: String,
        chooserTitle: String,
        lockRecipient: Boolean,
    ): Prepared {
        return withContext(Dispatchers.IO) {
            Trace.beginSection("auditor.prepareShareIntent")
            try {
                val exportDir = File(context.cacheDir, "auditor_export")
                exportDir.mkdirs()
                // Clears earlier exports first, so the directory holds at most this one report; a
                // failed delete is ignored.
                exportDir.listFiles()?.forEach { it.delete() }
                val exportFile = File(exportDir, "verification-report-android.json")
                Trace.beginSection("auditor.writeReportFile")
                try {
                    exportFile.writeBytes(payload)
                } finally {
                    Trace.endSection()
                }
                // The authority must match a FileProvider declared for this package, otherwise
                // getUriForFile throws; the outer finally still closes the trace section.
                val authority = "${context.packageName}.auditorprovider"
                val uri: Uri = FileProvider.getUriForFile(context, authority, exportFile)
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_SUBJECT, "prvc verification diagnostics")
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_TEXT, shareBody(recipient))
                    // Only a locked recipient becomes an email address; otherwise the recipient
                    // appears only in the body text.
                    if (lockRecipient) {
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
                    }
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // ClipData carries the URI so the read grant covers it as well as the stream
                    // extra.
                    clipData = ClipData.newRawUri("verification-report-android.json", uri)
                }
                val chooserIntent = Intent.createChooser(
                    shareIntent,
                    chooserTitle,
                ).apply {
                    // The chooser gets the grant flag too, since it launches the target app.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                Prepared(chooserIntent, exportFile)
            } finally {
                Trace.endSection()
            }
        }
    }

    /**
     * Removes the temporary report file after the chooser flow completes.
     */
    fun cleanup(exportFile: File) {
        // A file that is already gone is skipped; the result of delete is not checked.
        if (exportFile.exists()) {
            exportFile.delete()
        }
    }

    private fun shareBody(recipient: String): String {
        return "PRVC Android verification diagnostics attached.\n\nPlease forward to: $recipient"
    }
}
