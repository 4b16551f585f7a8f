/*
 * Fixed settings for the diagnostics auditor: schema version, attempt buffer limit, buffer and
 * export file locations, email subject and MIME type.
 */
package com.cymevio.android.service.auditor

object AuditorConstants {
    const val schemaVersion = 6
    const val maxBufferedAttempts = 50
    val recipient = "support@diagnostics.example"
    val recipientLocked = false
    const val subject = "prvc verification diagnostics"
    const val bufferDirName = "auditor"
    const val bufferFileName = "attempts.json"
    const val exportDirName = "auditor_export"
    const val exportFileName = "verification-report-android.json"
    const val mimeType = "application/json"
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300,000.
     */
    const val staleAttemptThresholdMs: Long = 5 * 60 * 1000L
}
