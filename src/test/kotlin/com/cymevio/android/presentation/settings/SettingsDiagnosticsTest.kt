/*
 * Builds the diagnostics pipeline from real parts with a few hand-written providers. A
 * verification auditor records one failed attempt into a log store created by the generated module
 * factory. A reporter reads that store to build the export. The settings root view model gets the
 * reporter, and the test registers an accelerometer with the shadow sensor manager, so shake
 * events reach the screen. The test sends a weak event and then a strong one, taps the revealed
 * row, and inspects the chooser. It then returns a result and waits for the exported file to be
 * deleted and the pending report to clear.
 */
package com.cymevio.android.presentation.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cymevio.android.R
import com.cymevio.android.di.AuditorModule
import com.cymevio.android.di.AuditorModule_Companion_ProvideAuditorLogStoreFactory
import com.cymevio.android.di.AuditorModule_Companion_ProvideAuditorRecipientFactory
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.model.auditor.AuditorDataChannelState
import com.cymevio.android.domain.model.auditor.FailureClass
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.settings.SettingsRootViewModel
import com.cymevio.android.presentation.screens.settings.SettingsScreen
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.service.auditor.AndroidDeviceRuntimeStateProvider
import com.cymevio.android.service.auditor.AuditorDeviceInfoFactory
import com.cymevio.android.service.auditor.AuditorNetworkSnapshotImpl
import com.cymevio.android.service.auditor.AuditorReporter
import com.cymevio.android.service.auditor.ContactDiagnosticSnapshotter
import com.cymevio.android.service.auditor.PeerJSSignalingServerProvider
import com.cymevio.android.service.auditor.VerificationAuditor
import com.cymevio.android.service.security.SecurityWipeService
import com.cymevio.android.service.unimplemented
import com.cymevio.android.util.NetworkStatusProvider
import dagger.Lazy
import java.io.File
import java.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/**
 * A shake reveals the Diagnostics row in settings; tapping it exports the recorded attempts
 * as a JSON report to the mail chooser, and the exported file is removed once the chooser returns.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class SettingsDiagnosticsTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    /** Waits for [condition], running the main looper's posted work (view-model coroutines) meanwhile. */
    private fun until(timeoutMs: Long, condition: () -> Boolean) {
        // Polls the condition while giving the main looper 20 ms each pass, so coroutine work
        // posted there keeps running.
        support.composeRule.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            condition()
        }
    }

    /**
     * The Robolectric application supplies the sensor manager, string resources and cache
     * directory used below.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val clock = Clock.systemUTC()
    /**
     * Only these two flows are overridden. Every other member of the client is delegated to
     * unimplemented().
     */
    private val signalingClient = object : PeerJSClient by unimplemented() {
        override val connectionState = MutableStateFlow(ConnectionState.CONNECTED)
        override val currentSignalingServer = MutableStateFlow("wss://server1.example/server/peerjs")
    }
    /**
     * No peers are online.
     */
    private val onlinePeers = object : OnlinePeerSnapshotProvider {
        override val currentInstanceNames = emptySet<String>()
    }
    /**
     * Every contact reports NO_CLIENT for its data channel.
     */
    private val dataChannels = object : PeerDataChannelStateProvider {
        override fun stateForContact(contactId: String?) = AuditorDataChannelState.NO_CLIENT
    }
    /**
     * Only getAllContacts is overridden, and it returns an empty list, so the contact snapshot has
     * no entries.
     */
    private val contacts = object : ContactRepository by unimplemented() {
        override suspend fun getAllContacts() = emptyList<com.cymevio.android.domain.model.Contact>()
    }
    /**
     * The same store is written by the auditor and read by the reporter, which is how the recorded
     * attempt reaches the export.
     */
    private val store = AuditorModule_Companion_ProvideAuditorLogStoreFactory.provideAuditorLogStore(context)
    /**
     * Shared by the auditor and the reporter, so both see the same signaling server.
     */
    private val signalingServer = PeerJSSignalingServerProvider(signalingClient)

    @Test
    fun shakeRevealsDiagnosticsAndTheReportGoesToTheMailChooser() {
        // The data-channel provider is wrapped in Lazy, and the auditor receives it in that form.
        val auditor = VerificationAuditor(
            store, clock, AuditorNetworkSnapshotImpl(NetworkStatusProvider(context)), signalingServer,
            Lazy { dataChannels }, AndroidDeviceRuntimeStateProvider(context),
        )
        // Records one attempt ending in ICE_FAILED after one send, so the report has an attempt to
        // export.
        auditor.finishWithFailure(auditor.startAttempt(), FailureClass.ICE_FAILED, sentAttempts = 1)
        val reporter = AuditorReporter(
            store, AuditorDeviceInfoFactory(), AuditorModule_Companion_ProvideAuditorRecipientFactory.provideAuditorRecipient(),
            AuditorModule.provideAuditorRecipientLocked(), clock, signalingServer,
            ContactDiagnosticSnapshotter(contacts, onlinePeers, dataChannels, clock), onlinePeers,
        )
        // The wipe service is unimplemented() because this flow only uses the reporter.
        val viewModel = SettingsRootViewModel(unimplemented<SecurityWipeService>(), reporter)
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Without a registered accelerometer, getDefaultSensor in shake would find no sensor to
        // build events for.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        support.composeRule.setContent {
            PRVCTheme(darkTheme = true) {
                SettingsScreen({}, {}, {}, {}, {}, {}, {}, viewModel = viewModel)
            }
        }
        val rowTitle = context.getString(R.string.auditor_diagnostics_row_title)
        // Before any shake, no node shows the row title.
        assertTrue(support.composeRule.onAllNodesWithText(rowTitle).fetchSemanticsNodes().isEmpty())

        // A gentle movement does nothing; a shake (over 2.7 g) reveals the row.
        shake(sensorManager, 9.8f)
        support.composeRule.waitForIdle()
        // 9.8 on x is 1 g, and the whole vector (9.8, 0, 9.8) is about 13.9 m/s², about 1.4 g.
        // Both are under 2.7 g, so the view model stays ineligible.
        assertFalse(viewModel.uiState.value.isEasterEggEligible)
        // 40 on x is about 4.1 g, and the whole vector is about 41.2 m/s², about 4.2 g. Both
        // exceed 2.7 g, so the row appears and can be clicked.
        shake(sensorManager, 40f)
        support.composeRule.onNodeWithText(rowTitle).performClick()

        val activity = shadowOf(support.composeRule.activity)
        // Peek does not consume the start. Building and writing the report takes time, hence the
        // 10-second wait.
        until(10_000) { activity.peekNextStartedActivityForResult() != null }
        support.screenshot("settings_diagnostics")
        // Consumes the recorded start, so its intent can be checked and handed back with a result.
        val started = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/json", send.type)
        // The text ends with the recipient returned by the module's recipient factory.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("support@diagnostics.example"))
        val exported = File(context.cacheDir, "auditor_export/verification-report-android.json")
        // The exported file exists at this point and is JSON that contains a schemaVersion key.
        assertTrue(exported.readText().contains("\"schemaVersion\""))

        // Delivers RESULT_OK for the chooser intent, as if the user came back from the mail app.
        // The exported file is deleted after this.
        activity.receiveResult(started.intent, Activity.RESULT_OK, null)
        until(5_000) { !exported.exists() }
        // Once the chooser has returned, no report is pending.
        assertEquals(null, viewModel.uiState.value.pendingReport)
    }

    private fun shake(sensorManager: SensorManager, x: Float) {
        // Returns the accelerometer added in the test, since it is the only one registered.
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // x carries the test's strength, y is 0 and z is 9.8.
        val event = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, 0f, 9.8f)).build()
        // Delivers the event to every listener registered with the shadow manager, including the
        // screen's shake detector.
        shadowOf(sensorManager).sendSensorEventToListeners(event)
    }
}
