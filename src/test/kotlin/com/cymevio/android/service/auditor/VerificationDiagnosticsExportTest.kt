/*
 * Records verification attempts through VerificationAuditor into the file-backed log store, then
 * builds the JSON report with AuditorReporter and checks it field by field. Next it reopens the
 * store to show the data persisted, exports the report with AuditorMailIntent and reads it back
 * through the FileProvider. Every time in the report comes from the single hand-moved StepClock,
 * so ages and durations follow from the advances made in the test, with T0 as its starting
 * instant. The auditor and every reporter share one store, so the steps must run in order: record,
 * prepare, export, then dismiss and deliver.
 */
package com.cymevio.android.service.auditor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.cymevio.android.di.AuditorModule
import com.cymevio.android.di.AuditorModule_Companion_ProvideAuditorClockFactory
import com.cymevio.android.di.AuditorModule_Companion_ProvideAuditorLogStoreFactory
import com.cymevio.android.di.AuditorModule_Companion_ProvideAuditorRecipientFactory
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.auditor.AttemptMutation
import com.cymevio.android.domain.model.auditor.AttemptTrigger
import com.cymevio.android.domain.model.auditor.AuditorDataChannelState
import com.cymevio.android.domain.model.auditor.FailureClass
import com.cymevio.android.domain.model.auditor.RelayKeyKind
import com.cymevio.android.domain.model.auditor.VerificationStepKind
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.presentation.components.AuditorMailIntent
import com.cymevio.android.service.unimplemented
import com.cymevio.android.util.NetworkStatusProvider
import dagger.Lazy
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Verification attempts recorded by [VerificationAuditor] land in the file-backed log store,
 * [AuditorReporter] builds the JSON report (schema 6) from them, and [AuditorMailIntent] hands it
 * to a share chooser through the auditor FileProvider.
 */
@RunWith(RobolectricTestRunner::class)
class VerificationDiagnosticsExportTest {

    /**
     * Robolectric's application context; the store, export file and FileProvider query all resolve
     * against it.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Starts at a fixed instant T0; only advance moves it.
     */
    private val clock = StepClock(Instant.parse("2025-03-01T10:00:00Z"))

    // Stand-ins for implementations still outside the build (signalling client, peer discovery,
    // messaging connections, contact repository).
    private val signalingClient = object : PeerJSClient by unimplemented() {
        // Being CONNECTED makes the report's signalingConnected read "true".
        override val connectionState = MutableStateFlow(ConnectionState.CONNECTED)
        // This URL is copied into each attempt's signalingServer field.
        override val currentSignalingServer = MutableStateFlow("wss://server3.example/server/peerjs")
    }
    /**
     * Alice's instanceName is the only name in the set, and her snapshot reports
     * peerVisibleInDiscovery as "true".
     */
    private val onlinePeers = object : OnlinePeerSnapshotProvider {
        override val currentInstanceNames = setOf("instance-alice")
    }
    /**
     * Only alice has an OPEN channel. The step recorded with contactId alice therefore reads
     * "open", and bob's snapshot reads "noClient".
     */
    private val dataChannels = object : PeerDataChannelStateProvider {
        override fun stateForContact(contactId: String?) =
            if (contactId == "alice") AuditorDataChannelState.OPEN else AuditorDataChannelState.NO_CLIENT
    }
    /**
     * Her nameHash yields the snapshot prefix "A1B2C3D4" (its first 8 characters). Being trusted
     * with a relay key gives trustStage s4Confirmed, and her ack is 30 s before T0.
     */
    private val alice = Contact(
        id = "alice", nameHash = "A1B2C3D4E5F60718", instanceName = "instance-alice", publicKey = "pk",
        trusted = true, relayKey = "rk", lastAckReceivedAt = clock.millis() - 30_000,
    )
    /**
     * With no nameHash, bob's snapshot prefix is his id, and his stuck problem flag gives
     * trustStage "stuck".
     */
    private val bob = Contact(id = "bob", problems = Contact.PROBLEM_VERIFICATION_STUCK)
    /**
     * Only getAllContacts is served; the snapshotter lists contacts through it.
     */
    private val contacts = object : ContactRepository by unimplemented() {
        override suspend fun getAllContacts() = listOf(alice, bob)
    }

    /**
     * Built by the generated Hilt factory on the real files directory (auditor/attempts.json), so
     * a second call reads the same data.
     */
    private val store = AuditorModule_Companion_ProvideAuditorLogStoreFactory.provideAuditorLogStore(context)
    private val signalingServer = PeerJSSignalingServerProvider(signalingClient)
    /**
     * Network state comes from the real NetworkStatusProvider, which reports "offline" under
     * Robolectric; the data channel provider is read lazily.
     */
    private val auditor = VerificationAuditor(
        store, clock, AuditorNetworkSnapshotImpl(NetworkStatusProvider(context)), signalingServer,
        Lazy { dataChannels }, AndroidDeviceRuntimeStateProvider(context),
    )

    /**
     * Each call builds a fresh reporter on the same store, so anything that persists between calls
     * lives in the store.
     */
    private fun reporter(recipient: String = AuditorModule_Companion_ProvideAuditorRecipientFactory.provideAuditorRecipient()) =
        AuditorReporter(
            store, AuditorDeviceInfoFactory(), recipient, AuditorModule.provideAuditorRecipientLocked(), clock,
            signalingServer, ContactDiagnosticSnapshotter(contacts, onlinePeers, dataChannels, clock), onlinePeers,
        )

    @Test
    fun recordedAttemptsBecomeTheJsonReportHandedToTheMailChooser() = runBlocking {
        // The production auditor clock is in UTC.
        assertEquals(Clock.systemUTC().zone, AuditorModule_Companion_ProvideAuditorClockFactory.provideAuditorClock().zone)
        // An empty store gives NoDataToSubmit.
        assertEquals(AuditorReportPreparation.NoDataToSubmit, reporter().prepareReport())
        // An empty recipient gives RecipientNotConfigured even while the store is empty, so the
        // recipient is checked before the data.
        assertEquals(AuditorReportPreparation.RecipientNotConfigured, reporter(recipient = "").prepareReport())

        // 1: a manual attempt that reaches success.
        val first = auditor.startAttempt(trigger = AttemptTrigger.MANUAL_USER_TRIGGERED)
        clock.advance(1_500)
        // A 16-character lowercase prefix is passed in; the report keeps 8 characters and leaves
        // their case unchanged.
        auditor.recordPeerHashPrefix(first, "a1b2c3d4e5f60718")
        auditor.recordStep(first, VerificationStepKind.VERIFY_OFFER_SENT, contactId = "alice")
        // The report turns this sid into a name-based UUID of its uppercased bytes, written in
        // uppercase.
        auditor.recordCorrelationFromSid(first, "ab12")
        auditor.recordMutation(first, AttemptMutation.APP_BACKGROUNDED)
        clock.advance(500)
        // The attempt started at T0 and ends at T0+2000 ms, which gives totalDurationMs 2000.
        auditor.finishWithSuccess(first, sentAttempts = 1, firstS4ForThisPeer = true, decryptionKeyUsed = RelayKeyKind.RELAY)
        // 2: a failure; 3: left open, then swept as a timeout when 4 starts more than 5 min later.
        auditor.finishWithFailure(auditor.startAttempt(), FailureClass.ICE_FAILED, sentAttempts = 3)
        // Attempt 2 started and failed at T0+2 s; attempt 3 starts at T0+3 s.
        clock.advance(1_000)
        val stale = auditor.startAttempt()
        // Moves the clock just past the stale threshold, so the fourth start sweeps attempt 3 as a
        // timeout. The fourth attempt is still open and is not among the three stored.
        clock.advance(AuditorConstants.staleAttemptThresholdMs + 1)
        auditor.startAttempt()
        assertEquals(3, store.attemptCount)

        // The cast throws if preparation returned anything other than Ready.
        val ready = reporter().prepareReport() as AuditorReportPreparation.Ready
        assertEquals("support@diagnostics.example", ready.recipient)
        // The lock flag comes from provideAuditorRecipientLocked and is false here.
        assertFalse(ready.lockRecipient)
        val text = String(ready.payload, Charsets.UTF_8)
        assertTrue(text.endsWith("}\n"))
        val report = Json.parseToJsonElement(text).jsonObject
        // Keys come out in sorted order.
        assertEquals(report.keys.sorted(), report.keys.toList())
        assertEquals(6, report.int("schemaVersion"))
        assertEquals("1.1", report.string("appVersion"))
        // T0 plus 303 s, with the extra millisecond dropped at second precision.
        assertEquals("2025-03-01T10:05:03Z", report.string("timestamp"))
        assertEquals("true", report.string("signalingConnected"))
        assertEquals(1, report.int("connectedPeersCount"))
        assertEquals(3, report.int("totalAttemptsRecordedThisInstall"))
        // The age is measured from attempt 1's start at T0 to the clock's current time of T0+303
        // s.
        assertEquals(303L, report.getValue("oldestAttemptAgeSeconds").jsonPrimitive.long)

        val attempts = report.getValue("attempts").jsonArray.map { it.jsonObject }
        assertEquals(3, attempts.size)
        // Attempts appear in the order they started.
        attempts[0].let {
            assertEquals(first.toString().uppercase(), it.string("attemptId"))
            assertEquals("manualUserTriggered", it.string("triggerSource"))
            // An outcome is an object keyed by its case; the failure case carries its class under
            // "_0".
            assertEquals("{\"success\":{}}", it.getValue("outcome").toString())
            assertEquals(2_000, it.int("totalDurationMs"))
            assertEquals("a1b2c3d4", it.string("peerHashPrefix"))
            assertEquals(UUID.nameUUIDFromBytes("AB12".toByteArray()).toString().uppercase(), it.string("correlationToken"))
            assertEquals("wss://server3.example/server/peerjs", it.string("signalingServer"))
            assertEquals("[\"appBackgrounded\"]", it.getValue("mutations").toString())
            assertEquals("relay", it.string("decryptionKeyUsed"))
            assertEquals(1, it.int("sentAttemptsAtEnd"))
            assertEquals(1, it.int("attemptIndexInSession"))
            val steps = it.getValue("steps").jsonArray.map { step -> step.jsonObject }
            assertEquals(listOf("attemptStarted", "verifyOfferSent"), steps.map { step -> step.string("kind") })
            // The offer step was recorded 1,500 ms after the attempt started.
            assertEquals(1_500, steps[1].int("elapsedMsSinceAttemptStart"))
            assertEquals("open", steps[1].string("dataChannelState"))
            assertEquals("offline", steps[1].string("networkState"))
        }
        assertEquals("{\"failure\":{\"_0\":\"iceFailed\"}}", attempts[1].getValue("outcome").toString())
        assertEquals(3, attempts[1].int("sentAttemptsAtEnd"))
        assertEquals(stale.toString().uppercase(), attempts[2].string("attemptId"))
        assertEquals("{\"timeout\":{}}", attempts[2].getValue("outcome").toString())
        // This marks the timeout as coming from the sweep triggered by the fourth start.
        assertEquals("staleSweeper", attempts[2].string("timeoutSource"))

        val snapshots = report.getValue("contactSnapshots").jsonArray.map { it.jsonObject }
        assertEquals(listOf("A1B2C3D4", "bob"), snapshots.map { it.string("peerHashPrefix") })
        assertEquals(listOf("s4Confirmed", "stuck"), snapshots.map { it.string("trustStage") })
        assertEquals(listOf("open", "noClient"), snapshots.map { it.string("dataChannelState") })
        // The ack was 30 s before T0 and the report is taken at T0+303 s.
        assertEquals(30 + 303, snapshots[0].int("lastAckSecondsAgo"))
        assertEquals("true", snapshots[0].string("peerVisibleInDiscovery"))

        // The buffer outlives the process: a store built again on the same directory reads it back.
        val reopened = AuditorModule_Companion_ProvideAuditorLogStoreFactory.provideAuditorLogStore(context)
        // A store opened again on the same directory reads back the same attempts.
        assertEquals(store.currentAttempts(), reopened.currentAttempts())
        assertTrue(File(context.filesDir, "auditor/attempts.json").exists())

        // The share chooser's title is "Send diagnostics".
        val prepared = AuditorMailIntent.prepare(context, ready.payload, ready.recipient, "Send diagnostics", ready.lockRecipient)
        assertEquals(Intent.ACTION_CHOOSER, prepared.intent.action)
        // The chooser wraps the actual ACTION_SEND intent.
        val send = prepared.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/json", send.type)
        assertEquals(AuditorConstants.subject, send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Please forward to: support@diagnostics.example"))
        // With the recipient not locked, the address appears only in the body text and is not put
        // in EXTRA_EMAIL.
        assertFalse(send.hasExtra(Intent.EXTRA_EMAIL))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.cymevio.android.auditorprovider", uri.authority)
        // The payload is written to a fixed file under cacheDir/auditor_export.
        assertEquals(File(context.cacheDir, "auditor_export/verification-report-android.json"), prepared.exportFile)
        assertArrayEquals(ready.payload, prepared.exportFile.readBytes())
        // The auditor FileProvider (manifest + R.xml.auditor_paths) resolves the shared URI.
        context.contentResolver.query(uri, null, null, null, null)!!.use {
            // The provider answers the query with one row for the shared file.
            assertTrue(it.moveToFirst())
            assertEquals(AuditorConstants.exportFileName, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            // The reported size equals the payload's byte count, so the file holds exactly the
            // payload.
            assertEquals(ready.payload.size.toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }

        // Dismissing keeps the buffer; delivering empties it; the export file is removed afterwards.
        reporter().reportDismissed()
        // Dismissing leaves all three attempts in the buffer.
        assertEquals(3, reporter().bufferStats().attemptCount)
        reporter().reportDelivered()
        // Delivering empties the buffer, so the next preparation finds no data.
        assertEquals(AuditorReportPreparation.NoDataToSubmit, reporter().prepareReport())
        // The install-wide counter survives the buffer being cleared.
        assertEquals(3, store.totalAttemptsRecordedThisInstall)
        AuditorMailIntent.cleanup(prepared.exportFile)
        // cleanup deletes the export file.
        assertFalse(prepared.exportFile.exists())
    }

    /**
     * Returns the primitive's text, so JSON booleans are compared as "true".
     */
    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
    /**
     * Throws if the value is missing or is not an integer.
     */
    private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int

    /** A clock the test moves by hand. */
    private class StepClock(private var now: Instant) : Clock() {
        /**
         * Moves time forward only when the test calls this; nothing else changes now.
         */
        fun advance(ms: Long) { now = now.plusMillis(ms) }
        override fun instant(): Instant = now
        override fun getZone(): ZoneId = ZoneOffset.UTC
        /**
         * Returns this clock unchanged, so it stays in UTC whatever zone is requested.
         */
        override fun withZone(zone: ZoneId?): Clock = this
    }
}
