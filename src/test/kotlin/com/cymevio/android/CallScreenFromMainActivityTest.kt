package com.cymevio.android

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.cymevio.android.StartTestSupport.awaitText
import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.model.CallStatus
import com.cymevio.android.presentation.state.PictureInPictureController
import com.cymevio.android.service.call.CallManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The call screen opening and the ongoing-call bar returning to it, from MainActivity: a call
 * coming in (CallManagerImpl.handleIncomingCall, where a caller's offer leads) makes MainActivity
 * start CallActivity as an incoming video call; while the call screen is not in front the bar
 * shows the caller, and a tap on it starts CallActivity again to show the call. The intents
 * Robolectric records are the host's answer.
 */
class CallScreenFromMainActivityTest : AppFromStart() {

    @Test
    fun incomingCallOpensCallActivityAndTheOngoingCallBarReturnsToIt() {
        val app = ApplicationProvider.getApplicationContext<PRVCApplication>()
        val calls = singletonOf(app.generatedComponent(), CallManagerImpl::class.java)
        val callerHash = "A".repeat(64)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.awaitText("Create a passcode")
            calls.handleIncomingCall("${callerHash}1234-${"B".repeat(64)}", hasVideo = true, callerAlias = "Dana")

            rule.awaitText("Dana")
            scenario.onActivity {
                val opened = shadowOf(it).nextStartedActivity
                assertEquals(CallActivity::class.java.name, opened.component?.className)
                assertEquals(callerHash, opened.getStringExtra(CallActivity.EXTRA_CONTACT_ID))
                assertEquals(listOf(true, true), listOf(CallActivity.EXTRA_IS_INCOMING, CallActivity.EXTRA_HAS_VIDEO).map { extra -> opened.getBooleanExtra(extra, false) })
            }

            rule.onNodeWithText("Dana").performClick()
            scenario.onActivity {
                val back = shadowOf(it).nextStartedActivity
                assertEquals(CallActivity::class.java.name, back.component?.className)
                assertEquals(true, back.getBooleanExtra(CallActivity.EXTRA_FORCE_SHOW, false))
            }
        }
    }

    @Test
    fun turningTheDeviceDuringACallKeepsTheCallScreen() {
        val app = ApplicationProvider.getApplicationContext<PRVCApplication>()
        val calls = singletonOf(app.generatedComponent(), CallManagerImpl::class.java)
        val pip = singletonOf(app.generatedComponent(), PictureInPictureController::class.java)
        calls._callState.value = CallState(CallStatus.IN_CALL, "A".repeat(64), "Dana", hasVideo = false, isMuted = false, isSpeakerOn = false, duration = 0)
        val open = Intent(app, CallActivity::class.java).putExtra(CallActivity.EXTRA_FORCE_SHOW, true)
        ActivityScenario.launch<CallActivity>(open).use { scenario ->
            scenario.recreate()
            assertFalse(pip.callMinimized.value)
            assertEquals(Lifecycle.State.RESUMED, scenario.state)
        }
    }
}
