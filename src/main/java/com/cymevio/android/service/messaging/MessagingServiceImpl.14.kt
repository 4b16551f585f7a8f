package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.repository.MessageRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class MessagingServiceImpl @Inject constructor(
    internal val messageRepository: MessageRepository,
    internal val fileTransferService: FileTransferService,
    private val fileTransferResumeManager: FileTransferResumeManager
) : MessagingService {

    private val contentUtility = ContentUtility()

    @Volatile
    private var scope: CoroutineScope? = null

    private suspend fun handleResumeRejected(
        parsed: DataChannelParsedMessage.ResumeRejected,
        connectionContactId: String?
    ) {
        // Only a verified peer may cancel a pending resume.
        if (connectionContactId == null || !isVerifiedConnectionPeer(connectionContactId)) {
            // The dropped message changes no resume state; the pending entry and partial file stay
            // as they were.
            Log.w("MessagingService", "[GATE-P3-FILE] dropping resumeRejected from ${if (connectionContactId == null) "unattributed" else "unverified"} peer")
            return
        }
        // Cleared before the try, so the resume is no longer pending even when the cleanup below
        // throws.
        fileTransferResumeManager.clearResumePending(parsed.fileId)
        try {
            fileTransferService.cleanupPartialTransfer(parsed.fileId)
            // The file id is cut to 32 characters in the log.
            Log.d("MessagingService", "Resume rejected for ${parsed.fileId.take(32)}: ${parsed.reason}, cleaned up")
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            Log.e("MessagingService", "Error handling resumeRejected: ${e.message}", e)
        }
    }

    // MARK: - File Expiration Resolution

    /**
     * Resolved disappearing-settings fields for a file row. When no disappearing
     * mode is in effect the mode/duration/expiresAt are null.
     */
    internal data class FileExpirationFields(
        val mode: ExpirationMode?,
        val durationSeconds: Double?,
        val expiresAt: Long?,
        /** The on-wire `{expirationMode, expirationDuration}` JSON, for FILE_START (null when OFF). */
        val payload: String?
    ) {
        companion object {
            /**
             * The payload is null too, so nothing about expiration is sent with FILE_START.
             */
            val NONE = FileExpirationFields(null, null, null, null)
        }
    }

    /**
     * Persist an OUTGOING file row on the IO dispatcher, stamping the
     * disappearing-settings fields taken from [expiration].
     */
    private suspend fun saveOutgoingFileRow(
        contactId: String,
        fileMeta: FileTransferService.FileMetadata,
        fileLocalPath: String,
        status: MessageStatus,
        protocolTimestampMs: Long,
        expiration: FileExpirationFields
    ): ChatMessage = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, so callers on the main thread can await the saved row.
        messageRepository.saveFileMessage(
            contactId = contactId,
            fileName = fileMeta.fileName,
            fileSize = fileMeta.fileSize,
            mimeType = fileMeta.mimeType,
            fileLocalPath = fileLocalPath,
            direction = MessageDirection.OUTGOING,
            status = status,
            protocolTimestampMs = protocolTimestampMs,
            expirationMode = expiration.mode,
            expirationDuration = expiration.durationSeconds,
            expiresAtMs = expiration.expiresAt
        )
    }

    /**
     * Resolve the disappearing clock for an OUTGOING file row from the per-contact →
     * global-default cascade. Returns the resolved fields plus the payload to hand the
     * receiver. No mode in effect → [FileExpirationFields.NONE].
     */
    internal fun resolveOutgoingFileExpiration(
        contact: Contact,
        prefs: com.cymevio.android.domain.model.UserPreferences,
        sentAtMs: Long
    ): FileExpirationFields {
        val (mode, durationSec) = ExpirationMode.resolveForContact(
            contact.expirationMode,
            contact.expirationDurationSeconds,
            prefs.messageExpirationMode,
            prefs.messageExpirationDuration
        )
        // Without a mode the resolved duration is ignored and the row gets no expiry.
        if (mode == null) return FileExpirationFields.NONE
        // Clamp to the seven-day ceiling.
        val clamped = durationSec.coerceAtMost(604800.0)
        // Seconds become whole milliseconds, with any fraction below one millisecond dropped, e.g.
        // 1.5 s gives 1500 ms and 604800.0 s gives 604800000 ms.
        val expiresAtMs = ExpirationMode.computeExpiresAt(mode, (clamped * 1000).toLong(), sentAtMs)
        // An empty payload is treated as absent.
        val payload = contentUtility.buildExpirationPayload(mode, clamped)
        return FileExpirationFields(
            mode = mode,
            durationSeconds = clamped,
            expiresAt = expiresAtMs,
            payload = payload.ifEmpty { null }
        )
    }

    /**
     * Resolve the disappearing clock for an INCOMING file row — the receiver-side mirror of
     * [resolveOutgoingFileExpiration]. Uses the sender's expiration when one was sent,
     * otherwise the per-contact → global-default cascade.
     *
     * @param now the instant the expiry is measured from.
     */
    private fun resolveIncomingFileExpiration(
        payload: ExpirationPayload?,
        contact: Contact,
        prefs: com.cymevio.android.domain.model.UserPreferences,
        now: Long
    ): FileExpirationFields {
        // When a payload is present, its values are used and the local per-contact and global
        // cascade is skipped entirely.
        val (mode, durationSec) = payload?.let { it.mode to it.durationSeconds }
            ?: ExpirationMode.resolveForContact(
                contact.expirationMode,
                contact.expirationDurationSeconds,
                prefs.messageExpirationMode,
                prefs.messageExpirationDuration
            )
        if (mode == null) return FileExpirationFields.NONE
        // Clamp the incoming duration to the seven-day ceiling.
        val clamped = durationSec.coerceAtMost(604800.0)
        return FileExpirationFields(
            mode = mode,
            durationSeconds = clamped,
            // expiresAtMs is absolute and computed here by the receiver.
            expiresAt = ExpirationMode.computeExpiresAt(mode, (clamped * 1000).toLong(), now),
            payload = null // only the sender writes the wire payload
        )
    }

    /**
     * queuedAtMs is part of equals and hashCode, so two keys with the same data and contact but
     * queued at different times are not equal.
     */
    private data class PendingUnverifiedRelayKey(
        val encodedData: String,
        val connectionContactId: String?,
        val queuedAtMs: Long = System.currentTimeMillis()
    )

    companion object
}
