/*
 * Holds a snapshot of app, OS and device details plus a list of verification attempts,
 * serializable with kotlinx.serialization; the seven trailing fields default to null, so input
 * without them still decodes.
 */
package com.cymevio.android.domain.model.auditor

import com.cymevio.android.domain.model.auditor.serializers.IsoInstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * java.time.Instant has no built-in kotlinx serializer, so timestamp uses IsoInstantSerializer;
 * the first six fields have no defaults and must be present when decoding.
 */
@Serializable
data class VerificationReport(
    val appVersion: String,
    val buildNumber: String,
    val osVersion: String,
    val deviceModel: String,
    @Serializable(with = IsoInstantSerializer::class)
    val timestamp: Instant,
    val attempts: List<VerificationAttempt>,
    /**
     * Optional diagnostic fields; when absent from the input they default to null.
     */
    val schemaVersion: Int? = null,
    val signalingConnected: Boolean? = null,
    val connectedPeersCount: Int? = null,
    val contactSnapshots: List<ContactDiagnosticSnapshot>? = null,
    val bufferEvictedSinceClear: Int? = null,
    val oldestAttemptAgeSeconds: Long? = null,
    val totalAttemptsRecordedThisInstall: Int? = null
)
