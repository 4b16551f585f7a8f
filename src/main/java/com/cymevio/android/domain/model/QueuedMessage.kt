package com.cymevio.android.domain.model

/**
 * Domain model for a queued message.
 * Temporarily stores messages until the contact comes online.
 */
data class QueuedMessage(
    val id: String,
    val contactId: String,
    val encryptedContent: String,
    val originalMessageId: String?,
    val createdAt: Long,
    val attempts: Int,
    val lastAttemptAt: Long?,
    val expiresAt: Long? = null,
    // The next time (epoch ms) the queue may attempt to deliver this message.
    // 0L = deliver immediately.
    val nextRetryAt: Long = 0L,
    // Wall-clock time this message was first enqueued (epoch ms). null = unknown;
    // [ttlAnchorMs] falls back to [createdAt] for those.
    val firstQueuedAt: Long? = null,
) {
    /**
     * True when this queued message is file-backed, i.e. its [encryptedContent] is a
     * "store-forward/" sentinel path rather than inline content.
     */
    val isFileBacked: Boolean get() = encryptedContent.startsWith("store-forward/")

    /** Anchor time for the TTL: [firstQueuedAt] when known, otherwise [createdAt]. */
    val ttlAnchorMs: Long get() = firstQueuedAt ?: createdAt

    /**
     * File-backed messages allow ten times as many tries as text or control messages (30 vs 3).
     * Both are const, so their values are inlined where used, and changing them needs every user
     * recompiled.
     */
    companion object {
        /** File retry ceiling. */
        const val MAX_ATTEMPTS_FILE: Int = 30

        /** Text/control retry ceiling. */
        const val MAX_ATTEMPTS_TEXT: Int = 3
    }
}
