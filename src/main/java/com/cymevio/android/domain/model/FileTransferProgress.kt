/*
 * Reports a file transfer's state: progress as a fraction plus a rate, a completed local path, a
 * failure message, or cancellation.
 */
package com.cymevio.android.domain.model

sealed class FileTransferProgress {
    data class InProgress(val fraction: Float, val rateKbps: Float) : FileTransferProgress()
    data class Completed(val localPath: String) : FileTransferProgress()
    data class Failed(val error: String) : FileTransferProgress()
    data object Cancelled : FileTransferProgress()
}
