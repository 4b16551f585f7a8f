package com.cymevio.android.service.auditor

import androidx.tracing.Trace

import com.cymevio.android.domain.model.auditor.VerificationReport
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.signaling.SignalingServerProvider

import java.time.Clock
import java.time.Duration

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * Builds the auditor bad-state report and manages the local attempt buffer. The buffer is cleared on
 * [reportDelivered] or [clearLocalBuffer]; [reportDismissed] leaves it intact.
 */
@Singleton
class AuditorReporter @Inject constructor(
    private val store: AuditorLogStoring,
    private val deviceInfoFactory: AuditorDeviceInfoFactory,
    @Named("auditorRecipient") private val recipient: String,
    @Named("auditorRecipientLocked") private val lockRecipient: Boolean,
    private val clock: Clock,
    private val signalingServerProvider: SignalingServerProvider,
    private val contactDiagnosticSnapshotter: ContactDiagnosticSnapshotter,
    private val onlinePeerSnapshotProvider: OnlinePeerSnapshotProvider,
) : AuditorReporting {

    /**
     * Builds the whole payload once on [Dispatchers.Default] and returns it ready to share (see
     * [AuditorReportPreparation]).
     */
    override suspend fun prepareReport(): AuditorReportPreparation = withContext(Dispatchers.Default) {
        // The recipient is checked first, so a blank recipient is reported even when the buffer is
        // also empty. Both checks run before any snapshot is captured.
        if (recipient.isBlank()) {
            return@withContext AuditorReportPreparation.RecipientNotConfigured
        }
        val attempts = store.currentAttempts()
        if (attempts.isEmpty()) {
            return@withContext AuditorReportPreparation.NoDataToSubmit
        }

        val device = deviceInfoFactory.current()
        val onlinePeers = onlinePeerSnapshotProvider.currentInstanceNames
        val contactSnapshots = contactDiagnosticSnapshotter.capture()
        // One instant serves both the report timestamp and oldestAge. For example, a first attempt
        // started 150 s before now gives oldestAge 150. A start time after now gives 0.
        val now = clock.instant()
        // Age in seconds of the first buffered attempt, never negative.
        val oldestAge = attempts.firstOrNull()?.startedAt?.let { startedAt ->
            Duration.between(startedAt, now).seconds.coerceAtLeast(0L)
        }

        // Arguments are positional, so their order must match VerificationReport's constructor.
        val report = VerificationReport(
            device.appVersion,
            device.buildNumber,
            device.osVersion,
            device.deviceModel,
            now,
            attempts,
            6,
            signalingServerProvider.isConnected,
            onlinePeers.size,
            contactSnapshots,
            store.bufferEvictedSinceClear,
            oldestAge,
            store.totalAttemptsRecordedThisInstall,
        )

        val serialized: AuditorReportPreparation = try {
            // Nothing suspends between beginSection and endSection, so both run on the same
            // thread, as Trace sections require. The finally block closes the section even when
            // encoding throws.
            Trace.beginSection(TRACE_SECTION)
            val serializedJson = try {
                // Keys are sorted before encoding; one trailing newline ends the record.
                val sortedJson = (
                    auditorJson.encodeToJsonElement(VerificationReport.serializer(), report)
                ).sortedKeys()
                auditorJson.encodeToString(JsonElement.serializer(), sortedJson) + "\n"
            } finally {
                Trace.endSection()
            }

            val payload = serializedJson.toByteArray(Charsets.UTF_8)
            AuditorReportPreparation.Ready(payload, recipient, lockRecipient)
        } catch (t: Throwable) {
            // Non-silent: report the failure instead of handing out an empty or partial payload.
            AuditorReportPreparation.SerializationFailed
        }

        serialized
    }

    /**
     * Delivery empties the buffer, so the next prepareReport returns NoDataToSubmit until new
     * attempts are recorded.
     */
    override fun reportDelivered() {
        store.clear()
    }

    /**
     * Keeping the buffer lets a later prepareReport rebuild a report from the same attempts.
     */
    override fun reportDismissed() {
        // No-op: the buffer is kept.
    }

    override fun clearLocalBuffer() {
        store.clear()
    }

    /**
     * The first entry is taken as the oldest, as oldestAge does in prepareReport. An empty buffer
     * gives a count of 0 and a null oldestAttemptAt.
     */
    override fun bufferStats(): AuditorBufferStats {
        val attempts = store.currentAttempts()
        return AuditorBufferStats(
            attemptCount = attempts.size,
            oldestAttemptStartedAt = attempts.firstOrNull()?.startedAt,
        )
    }

    private companion object {
        const val TRACE_SECTION = "auditor.serializeReport"
    }
}
