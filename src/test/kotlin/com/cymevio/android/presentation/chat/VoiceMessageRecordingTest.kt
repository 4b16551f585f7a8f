/*
 * Builds VoiceRecorderViewModel on a real AudioRecorderManager and shows VoiceRecorderSheetContent
 * with RECORD_AUDIO already granted. The test starts recording through the button's click label
 * and idles the main looper in 100 ms steps until at least 300 ms are counted. It then stops,
 * waits for a finished take, and taps Send. Finally it checks the MediaLocation.File handed to
 * onSend (its name and folder) and that the sheet was dismissed.
 */
package com.cymevio.android.presentation.chat

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.cymevio.android.domain.model.MediaLocation
import com.cymevio.android.presentation.ComposeUiTestSupport
import com.cymevio.android.presentation.screens.chat.VoiceRecorderSheetContent
import com.cymevio.android.presentation.screens.chat.VoiceRecorderViewModel
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.service.audio.AudioRecorderManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Record and send a voice message through the recorder's content, the real
 * VoiceRecorderViewModel and AudioRecorderManager on Robolectric's MediaRecorder shadow. The take
 * lands as voice_<uuid>.m4a under filesDir/transfers and is handed to onSend.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class VoiceMessageRecordingTest {

    private val support = ComposeUiTestSupport()

    @get:Rule
    val rules: TestRule = support.rules

    /**
     * Matches nodes whose OnClick action carries the given label, such as Start recording.
     * onNodeWithText checks only text, so it would not find a label that sits on the action.
     */
    private fun clickLabelled(label: String) =
        SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    @Test
    fun recordThenSendAVoiceMessage() {
        val app = RuntimeEnvironment.getApplication() as Application
        // The permission is granted through the application's shadow before the content is set.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val viewModel = VoiceRecorderViewModel(AudioRecorderManager(app))
        var sent: MediaLocation? = null
        var dismissed = false
        support.composeRule.setContent {
            PRVCTheme {
                VoiceRecorderSheetContent(
                    viewModel = viewModel,
                    onDismiss = { dismissed = true },
                    uiStateDelegate = viewModel.uiState.collectAsState(),
                    context = LocalContext.current,
                    permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                        // The launcher's grant or denial is passed to the view model.
                        viewModel.onPermissionResult(it)
                    },
                    onSend = { sent = it },
                )
            }
        }
        // The OnClick action is invoked directly, without a simulated touch.
        support.composeRule.onNode(clickLabelled("Start recording")).performSemanticsAction(SemanticsActions.OnClick)
        // The metering loop counts 100 ms ticks on the main looper.
        support.composeRule.waitUntil(5_000) {
            // Each poll moves the main looper forward 100 ms, so at least three polls are needed
            // to count 3 × 100 = 300 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            viewModel.uiState.value.recordingTimeMs >= 300
        }
        support.screenshot("voice_recorder")
        support.composeRule.onNode(clickLabelled("Stop recording")).performSemanticsAction(SemanticsActions.OnClick)
        // Sending is attempted only once the stopped take has been recorded.
        support.composeRule.waitUntil(5_000) { viewModel.uiState.value.hasRecording }
        support.composeRule.onNodeWithText("Send").performClick()

        // The cast fails the test if onSend was not called, or was called with a location other
        // than a file.
        val location = sent as MediaLocation.File
        val file = File(location.path)
        assertTrue(file.name.startsWith("voice_") && file.name.endsWith(".m4a"))
        // The parent folder must be exactly filesDir/transfers.
        assertTrue(file.parentFile == File(app.filesDir, "transfers"))
        // Sending must also close the sheet through onDismiss.
        assertTrue(dismissed)
    }
}
