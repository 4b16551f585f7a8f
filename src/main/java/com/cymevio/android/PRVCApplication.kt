/*
 * Starts the app process: when an interrupted security wipe is flagged, it finishes that wipe
 * before anything else, then creates the notification channels, starts the lifecycle observer and
 * device runtime state provider, schedules the expiration sweep worker and runs duplicate-contact
 * cleanup. It also gives WorkManager a configuration that uses the Hilt worker factory. Every
 * injected field is set during super.onCreate(), so none of them may be used before that call
 * returns.
 */
package com.cymevio.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.cymevio.android.service.auditor.AndroidDeviceRuntimeStateProvider
import com.cymevio.android.service.identity.DuplicateContactCleanupService
import com.cymevio.android.service.lifecycle.AppLifecycleObserver
import com.cymevio.android.service.messaging.ExpirationSweepWorker
import com.cymevio.android.service.security.SecurityWipeService
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

@HiltAndroidApp
class PRVCApplication : Hilt_PRVCApplication(), Configuration.Provider {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    @Inject
    lateinit var appLifecycleObserver: AppLifecycleObserver

    @Inject
    lateinit var securityWipeService: SecurityWipeService

    @Inject
    lateinit var duplicateContactCleanupService: DuplicateContactCleanupService

    @Inject
    lateinit var deviceRuntimeStateProvider: AndroidDeviceRuntimeStateProvider

    /**
     * WorkManager reads this property when it builds its configuration. Using the Hilt factory
     * lets it create workers whose constructors take injected dependencies.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        // The Hilt base class injects the lateinit fields here. Touching them earlier throws
        // UninitializedPropertyAccessException.
        super.onCreate()

        // Check for incomplete wipe FIRST - must resume before anything else
        resumeIncompleteWipe()

        // Bootstrap: initialize components in correct order
        createNotificationChannels()
        initializeLifecycleObserver()
        deviceRuntimeStateProvider.initialize()

        // Start background expiration sweep worker
        ExpirationSweepWorker.schedule(this)

        // One-shot duplicate-contact cleanup.
        duplicateContactCleanupService.runOnce()
    }

    /**
     * If a wipe was interrupted, resume it immediately on app start.
     */
    private fun resumeIncompleteWipe() {
        // When no wipe is pending, startup goes straight on to the channel and observer setup.
        if (securityWipeService.isWipeIncomplete) {
            Log.w(TAG, "Incomplete wipe detected — resuming security wipe")
            // runBlocking holds the main thread until the wipe returns. Dispatchers.IO only moves
            // the wipe work off that thread; the later startup steps still wait for it.
            runBlocking(Dispatchers.IO) {
                securityWipeService.performSecurityWipe(true)
            }
        }
    }

    private fun initializeLifecycleObserver() {
        appLifecycleObserver.initialize()
    }

    private fun createNotificationChannels() {
        // Channels exist only on API 26 and later. The app cannot change a channel's importance
        // after it is created, so changing the levels below has no effect for existing users.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val callChannel = NotificationChannel(
            CHANNEL_CALLS,
            "Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming and ongoing call notifications"
            setShowBadge(true)
            enableLights(true)
            enableVibration(true)
            // Only the call channel shows full content on the lock screen. The other channels keep
            // the system default.
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }

        val messageChannel = NotificationChannel(
            CHANNEL_MESSAGES,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "New message notifications"
            setShowBadge(true)
            enableLights(true)
            enableVibration(true)
        }

        val generalChannel = NotificationChannel(
            CHANNEL_GENERAL,
            "General",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "General app notifications"
        }

        val presenceChannel = NotificationChannel(
            CHANNEL_PRESENCE,
            "Online Status",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows when you're online and visible to contacts"
            // Presence is low importance with no badge, so the status entry stays quiet.
            setShowBadge(false)
        }

        // All four channels are registered in one call. Registering an ID that already exists
        // updates only its name and description.
        notificationManager.createNotificationChannels(
            listOf(callChannel, messageChannel, generalChannel, presenceChannel)
        )
    }

    companion object {
        /**
         * Code that posts notifications must use these IDs. A renamed ID creates a new channel and
         * leaves the old one listed in the system settings.
         */
        const val CHANNEL_CALLS = "prvc_calls"
        const val CHANNEL_MESSAGES = "prvc_messages"
        const val CHANNEL_GENERAL = "prvc_general"
        const val CHANNEL_PRESENCE = "prvc_presence"
        private const val TAG = "PRVCApplication"
    }
}
