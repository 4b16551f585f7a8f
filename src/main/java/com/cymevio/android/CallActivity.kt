package com.cymevio.android

import android.app.KeyguardManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.cymevio.android.presentation.state.PictureInPictureController
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.service.call.CallManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.launch

@AndroidEntryPoint
class CallActivity : Hilt_CallActivity() {

    @Inject
    lateinit var callManager: CallManager

    @Inject
    lateinit var pictureInPictureController: PictureInPictureController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val forceShow = intent.getBooleanExtra(EXTRA_FORCE_SHOW, false)
        if (forceShow) {
            // Consumed once, so a re-created activity holding the same intent falls back to the
            // minimized check below.
            intent.removeExtra(EXTRA_FORCE_SHOW)
            setIntent(intent)
        } else if (callManager.callState.value.status in listOf(
            com.cymevio.android.domain.model.CallStatus.IN_CALL,
            com.cymevio.android.domain.model.CallStatus.RECONNECTING
        ) && pictureInPictureController.callMinimized.value) {
            // The active call is minimized: don't reopen the call screen.
            finish()
            // Returns before any collector or content is set up, so a finished instance never
            // touches the window or the PiP controller.
            return
        }

        // These methods exist from API 27 and let an incoming call appear over the lock screen and
        // wake the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Keep the call screen out of screenshots and recents previews while a call exists.
        lifecycleScope.launch {
            // Not tied to STARTED, so the flag is kept while the activity is stopped and recents
            // takes its snapshot.
            CallBusyFlow(callManager.callState)
                .distinctUntilChanged()
                .collect { secure ->
                    if (secure) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                }
        }

        // A screen opened to place a call starts while the manager is still IDLE (the call view
        // model dials); only the IDLE or ENDED that comes after it counts as the call's end.
        val placingCall = intent.hasExtra(EXTRA_CONTACT_ID) && !intent.getBooleanExtra(EXTRA_IS_INCOMING, false)

        // The ongoing-call notification follows the call: started while a call is active,
        // stopped once it is idle or ended.
        lifecycleScope.launch {
            launch { collectCallStatus() }
            CallStatusFlow(callManager.callState)
                .distinctUntilChanged()
                .dropWhile { placingCall && it == com.cymevio.android.domain.model.CallStatus.IDLE }
                .collect(EndCallCollector(this@CallActivity))
        }

        // Auto-finish only when the call is idle or ended,
        // not during CONNECTING -> IN_CALL transitions.
        lifecycleScope.launch {
            CallStatusFlow(callManager.callState)
                .distinctUntilChanged()
                .dropWhile { placingCall && it == com.cymevio.android.domain.model.CallStatus.IDLE }
                .collect { phase ->
                    if (phase == com.cymevio.android.domain.model.CallStatus.IDLE ||
                        phase == com.cymevio.android.domain.model.CallStatus.ENDED) {
                        // Guards against a second finish when IDLE follows ENDED or onCallEnded
                        // already finished.
                        if (!isFinishing) finish()
                    }
                }
        }

        // Update PiP params when call state or video bounds change
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each collect suspends for good, so the two flows need their own child coroutines
                // to be followed side by side.
                launch {
                    CallStatusFlow(callManager.callState)
                        .distinctUntilChanged()
                        .collect { updatePipParams() }
                }
                launch {
                    pictureInPictureController.remoteVideoBounds.collect { updatePipParams() }
                }
                // The call screen's PiP button asks through the controller.
                launch { presentPipOnRequests() }
            }
        }

        // Update PiP params when auto-start eligibility changes
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observePipEligibility()
            }
        }

        setContent {
            PRVCTheme {
                MainCallPage(
                    onCallEnded = { finish() }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_FORCE_SHOW, false)) {
            intent.removeExtra(EXTRA_FORCE_SHOW)
            // Clear the minimized flag so the call UI is shown again.
            pictureInPictureController.setCallMinimized(false)
        }
        setIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Matches onStop, so the controller sees the activity as alive only while it is started.
        pictureInPictureController.setCallActivityAlive(true)
    }

    override fun onResume() {
        super.onResume()
        // The call screen is shown in full again: clear the minimized and PiP flags.
        if (!isFinishing && !isInPictureInPictureMode) {
            pictureInPictureController.setCallMinimized(false)
            pictureInPictureController.setInPipMode(false)
        }
    }

    override fun onStop() {
        super.onStop()
        pictureInPictureController.setCallActivityAlive(false)

        // A configuration change re-creates the call screen; it is not being left.
        if (isChangingConfigurations) return

        // Keep the call screen when the device is only being locked.
        val km = getSystemService(KeyguardManager::class.java)
        // Locking the screen also stops the activity; a null service counts as unlocked.
        if (km?.isKeyguardLocked == true) return

        // Ringing, connecting, idle and ended calls are left as they are.
        val status = callManager.callState.value.status
        if (status == com.cymevio.android.domain.model.CallStatus.RINGING ||
            status == com.cymevio.android.domain.model.CallStatus.CONNECTING) return

        if (status == com.cymevio.android.domain.model.CallStatus.IDLE ||
            status == com.cymevio.android.domain.model.CallStatus.ENDED) return

        // An active call is minimized and the call screen closed.
        pictureInPictureController.setCallMinimized(true)

        // Reached only for an active call. The minimized flag is set first, so a later plain
        // launch finishes at once in onCreate unless it carries EXTRA_FORCE_SHOW.
        if (!isFinishing) {
            finish()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Enter PiP when the user leaves the screen and PiP may start automatically.
        if (callManager.pipEligibility.value.canAutoStart && !isInPictureInPictureMode) {
            try {
                // Throws when PiP is unsupported or not allowed; failing to enter leaves the
                // normal stop handling to run.
                enterPictureInPictureMode(buildPipParams())
            } catch (_: Throwable) {
                // PiP unavailable
            }
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Sync the in-PiP state so Compose shows/hides controls accordingly.
        pictureInPictureController.setInPipMode(isInPictureInPictureMode)

        // Before Android 12, bring the main screen to the front behind the PiP window.
        if (isInPictureInPictureMode && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                val mainIntent = Intent(this, MainActivity::class.java).apply {
                    // Reuses a running MainActivity instead of stacking a new one.
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                }
                startActivity(mainIntent)
            } catch (_: Throwable) {
                // best-effort
            }
        }
    }

    internal fun updatePipParams() {
        try {
            val params = buildPipParams()
            setPictureInPictureParams(params)
        } catch (_: Throwable) {
            // ignored
        }
    }

    internal fun buildPipParams(): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
        val remoteBounds = pictureInPictureController.remoteVideoBounds.value
        // An empty rect would be a useless hint, so it is only set when the video has real bounds.
        if (remoteBounds != null && !remoteBounds.isEmpty) {
            builder.setSourceRectHint(remoteBounds)
        }
        // setAutoEnterEnabled exists only from API 31; older versions rely on onUserLeaveHint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Let the system enter PiP automatically when the call allows it.
            builder.setAutoEnterEnabled(callManager.pipEligibility.value.canAutoStart)
        }
        return builder.build()
    }

    companion object {
        const val EXTRA_CONTACT_ID = "contactId"
        const val EXTRA_HAS_VIDEO = "hasVideo"
        const val EXTRA_IS_INCOMING = "isIncoming"
        const val EXTRA_FORCE_SHOW = "forceShow"

        /**
         * Intent to return to the call screen.
         */
        fun returnIntent(context: Context): Intent {
            // Carries only EXTRA_FORCE_SHOW; the call details come from CallManager, not the
            // intent.
            return Intent(context, CallActivity::class.java).apply {
                putExtra(EXTRA_FORCE_SHOW, true)
            }
        }

        /**
         * isIncoming defaults to false, so outgoing call callers can leave it out.
         */
        fun createIntent(context: Context, contactId: String, hasVideo: Boolean, isIncoming: Boolean = false): Intent {
            return Intent(context, CallActivity::class.java).apply {
                putExtra(EXTRA_CONTACT_ID, contactId)
                putExtra(EXTRA_HAS_VIDEO, hasVideo)
                putExtra(EXTRA_IS_INCOMING, isIncoming)
            }
        }
    }
}
