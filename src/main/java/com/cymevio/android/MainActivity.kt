/*
 * Hosts the app's Compose UI in one activity: it installs the splash screen, draws edge to edge,
 * handles a notification deep link, and then builds one layered screen. The screen stacks a
 * navigation host, a banner showing the pending failed-message count, a bottom snackbar host and
 * an ongoing-call bar. Notification intents go through a single handler both at cold start and
 * when an intent reaches a running instance; the handler checks the contact ID and passes it to
 * the view model. Calls open in a separate CallActivity, either as a new call or as a return to
 * the running one.
 */
package com.cymevio.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.presentation.MainViewModel
import com.cymevio.android.presentation.components.OngoingCallBar
import com.cymevio.android.presentation.components.VacationBanner
import com.cymevio.android.presentation.navigation.PRVCNavHost
import com.cymevio.android.presentation.state.FailedMessageBannerCoalescer
import com.cymevio.android.presentation.state.VerificationFailedToastCoordinator
import com.cymevio.android.presentation.theme.PRVCTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Main entry point; hosts the Compose UI.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Activity-scoped view model, created lazily on first access; only the notification handler
     * uses it here.
     */
    private val mainViewModel: MainViewModel by viewModels()

    /**
     * Its pendingCount flow supplies the number shown by VacationBanner.
     */
    @Inject
    lateinit var failedMessageBannerCoalescer: FailedMessageBannerCoalescer

    /**
     * Its toastEvents flow drives the snackbar, one snackbar per emitted message.
     */
    @Inject
    lateinit var verificationFailedToastCoordinator: VerificationFailedToastCoordinator

    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash screen must be installed before super.onCreate()
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Enable edge-to-edge display
        enableEdgeToEdge()

        // Handle notification intent on cold start
        if (savedInstanceState == null) {
            // A restored instance skips this, so the launch deep link is not handled again after
            // recreation.
            handleNotificationIntent(intent)
        }

        setContent {
            // PRVC has a single dark theme - forced regardless of system setting
            // Colors are already dark-optimized (near-black backgrounds, light text)
            PRVCTheme(darkTheme = false) {
                // Updates only arrive while the lifecycle is at least STARTED, so the banner count
                // can lag until the screen is visible again.
                val pendingFailedCount by
                failedMessageBannerCoalescer.pendingCount.collectAsStateWithLifecycle()

                // Remembered so recomposition keeps the same host; the LaunchedEffect below is
                // keyed on it and restarts only if the host changes.
                val snackbarHostState = androidx.compose.runtime.remember { SnackbarHostState() }

                // Collect one-shot verification failure toasts from coordinator
                androidx.compose.runtime.LaunchedEffect(snackbarHostState) {
                    // showSnackbar suspends until the current snackbar is dismissed or times out,
                    // so messages appear one at a time in order. Collection stops when this
                    // content leaves composition.
                    verificationFailedToastCoordinator.toastEvents.collect { message ->
                        snackbarHostState.showSnackbar(
                            message = message,
                            duration = SnackbarDuration.Long,
                        )
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Box draws its children in order, each over the earlier ones. Both the banner
                    // and the call bar align TopCenter, so the call bar covers the banner where
                    // they overlap.
                    Box(modifier = Modifier.fillMaxSize()) {
                        // Each call request passes the contact ID and both flags straight to
                        // CallActivity.createIntent.
                        PRVCNavHost(
                            onStartCall = { contactId, isVideoCall, isIncomingCall ->
                                startActivity(
                                    CallActivity.createIntent(
                                        this@MainActivity,
                                        contactId,
                                        isVideoCall,
                                        isIncomingCall
                                    )
                                )
                            }
                        )

                        VacationBanner(
                            failedMessageCount = pendingFailedCount,
                            modifier = Modifier.align(Alignment.TopCenter),
                        )

                        // Foreground verification-failed toast surface.
                        SnackbarHost(
                            hostState = snackbarHostState,
                            modifier = Modifier.align(Alignment.BottomCenter),
                            snackbar = { data -> Snackbar(snackbarData = data) },
                        )

                        // SINGLE_TOP lets a CallActivity already on top of its task take the
                        // intent instead of stacking a new instance.
                        OngoingCallBar(
                            onReturnToCall = {
                                startActivity(
                                    CallActivity.returnIntent(this@MainActivity)
                                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                )
                            },
                            modifier = Modifier.align(Alignment.TopCenter),
                        )
                    }
                }
            }
        }
    }

    /**
     * Intents delivered to an existing instance arrive here instead of onCreate. There is no
     * saved-state guard here because each intent is new.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Works on the delivered intent only; getIntent() still returns the launch intent.
        handleNotificationIntent(intent)
    }

    // Handles notification tap by storing contact ID for deep linking
    private fun handleNotificationIntent(intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent == null || intent.action != "com.cymevio.android.ACTION_OPEN_CHAT") return

        // A missing extra stops processing without touching the view model.
        val contactId = intent.getStringExtra("notification_contact_id") ?: return

        // Security: Validate contact ID format before processing
        if (contactId.isBlank() || contactId.length > 128) return

        // For example, "abc" reaches here, while "   " or a 129-character ID was dropped by the
        // check above.
        mainViewModel.onNotificationDeepLink(contactId)

        // Consume the one-shot deep-link extra.
        intent.removeExtra("notification_contact_id")
    }

}
