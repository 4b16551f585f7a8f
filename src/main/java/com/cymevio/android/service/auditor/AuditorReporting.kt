package com.cymevio.android.service.auditor

/**
 * After a Ready result is shared, reportDelivered or reportDismissed tells the implementation how
 * the hand-off ended.
 */
interface AuditorReporting {
    /**
     * Builds the report and returns the content + recipient to share (see
     * [AuditorReportPreparation]).
     */
    suspend fun prepareReport(): AuditorReportPreparation

    /** The user completed the hand-off. */
    fun reportDelivered()

    /** The user backed out of the hand-off. */
    fun reportDismissed()

    /** Drops the local attempt buffer without sending anything. */
    fun clearLocalBuffer()

    /** Summary of the local attempt buffer. */
    fun bufferStats(): AuditorBufferStats
}
