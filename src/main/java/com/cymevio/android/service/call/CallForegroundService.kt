package com.cymevio.android.service.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.cymevio.android.CallActivity
import com.cymevio.android.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Foreground service for ongoing calls.
 */
@AndroidEntryPoint
class CallForegroundService : Hilt_CallForegroundService() {

    /**
     * Set only after startForeground returns, and never cleared.
     */
    private var isForeground = false

    /** Hangs up the call when the notification's "End Call" action arrives. */
    @Inject
    lateinit var callManager: CallManager

    /**
     * Not cancelled in onDestroy, so a hang-up started just before stopSelf still finishes.
     */
    private val endCallScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object {
        private const val TAG = "CallForegroundService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "call_channel"
        private const val CHANNEL_NAME = "Ongoing Calls"

        const val ACTION_START_CALL = "com.cymevio.android.START_CALL"
        const val ACTION_UPDATE_DURATION = "com.cymevio.android.UPDATE_DURATION"
        const val ACTION_UPDATE_STATUS = "com.cymevio.android.UPDATE_STATUS"
        const val ACTION_END_CALL = "com.cymevio.android.END_CALL"

        const val EXTRA_CONTACT_NAME = "contact_name"
        const val EXTRA_HAS_VIDEO = "has_video"
        const val EXTRA_DURATION = "duration"
        const val EXTRA_STATUS_TEXT = "status_text"

        fun startCall(context: Context, contactName: String, hasVideo: Boolean) {
            val intent = Intent(context, CallForegroundService::class.java).apply {
                action = ACTION_START_CALL
                putExtra(EXTRA_CONTACT_NAME, contactName)
                putExtra(EXTRA_HAS_VIDEO, hasVideo)
            }
            // startForegroundService obliges the service to call startForeground soon after.
            // ACTION_START_CALL does that through startForegroundCall.
            context.startForegroundService(intent)
        }

        fun updateDuration(context: Context, contactName: String, hasVideo: Boolean, duration: Long) {
            val intent = Intent(context, CallForegroundService::class.java).apply {
                action = ACTION_UPDATE_DURATION
                putExtra(EXTRA_CONTACT_NAME, contactName)
                putExtra(EXTRA_HAS_VIDEO, hasVideo)
                putExtra(EXTRA_DURATION, duration)
            }
            // Plain startService is used because this action never calls startForeground, so
            // startForegroundService would not fit.
            context.startService(intent)
        }

        fun updateStatus(context: Context, contactName: String, hasVideo: Boolean, statusText: String) {
            val intent = Intent(context, CallForegroundService::class.java).apply {
                action = ACTION_UPDATE_STATUS
                putExtra(EXTRA_CONTACT_NAME, contactName)
                putExtra(EXTRA_HAS_VIDEO, hasVideo)
                putExtra(EXTRA_STATUS_TEXT, statusText)
            }
            context.startService(intent)
        }

        fun endCall(context: Context) {
            val intent = Intent(context, CallForegroundService::class.java).apply {
                action = ACTION_END_CALL
            }
            context.startService(intent)
        }
    }

    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_CALL -> {
                val contactName = intent.getStringExtra(EXTRA_CONTACT_NAME) ?: "Unknown"
                val hasVideo = intent.getBooleanExtra(EXTRA_HAS_VIDEO, false)
                startForegroundCall(contactName, hasVideo)
            }
            ACTION_UPDATE_DURATION -> {
                val contactName = intent.getStringExtra(EXTRA_CONTACT_NAME) ?: "Unknown"
                val hasVideo = intent.getBooleanExtra(EXTRA_HAS_VIDEO, false)
                val duration = intent.getLongExtra(EXTRA_DURATION, 0)
                updateNotification(contactName, hasVideo, duration)
            }
            ACTION_UPDATE_STATUS -> {
                val contactName = intent.getStringExtra(EXTRA_CONTACT_NAME) ?: "Unknown"
                val hasVideo = intent.getBooleanExtra(EXTRA_HAS_VIDEO, false)
                // Without status text the update is dropped and the current notification stays
                // unchanged.
                val statusText = intent.getStringExtra(EXTRA_STATUS_TEXT) ?: return START_NOT_STICKY
                updateNotificationStatus(contactName, hasVideo, statusText)
            }
            ACTION_END_CALL -> {
                // Ends the call; once the call is already over, endCall does nothing.
                endCallScope.launch { callManager.endCall() }
                // The notification is removed first, then the service stops itself.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // The service is not restarted after its process is killed, and a null intent matches no
        // branch.
        return START_NOT_STICKY
    }

    /**
     * Binding is not supported; clients control the service only through intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Re-creating a channel with an existing id does not reset its importance, so changes to
     * IMPORTANCE_LOW take effect only on fresh installs.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Ongoing call notifications"
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun startForegroundCall(contactName: String, hasVideo: Boolean) {
        val notification = buildNotification(contactName, hasVideo, 0)
        // Only request microphone/camera FGS types if the permission is actually granted
        var fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        // The phone-call type is always requested. Microphone and camera types are added only when
        // the permission is held, because startForeground throws when a requested type lacks its
        // permission.
        if (hasPermission(android.Manifest.permission.RECORD_AUDIO)) {
            fgsType = fgsType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        if (hasVideo && hasPermission(android.Manifest.permission.CAMERA)) {
            fgsType = fgsType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                fgsType
            )
            isForeground = true
        } catch (e: Exception) {
            Log.w(TAG, "startForeground failed (type=$fgsType): ${e.message}")
            // isForeground is never reset. If an earlier start succeeded, a later failure leaves
            // the service running with its current notification instead of stopping it.
            if (!isForeground) {
                // Never reached the foreground — stop service to prevent orphaned state
                stopSelf()
            }
        }
    }

    // Runtime permission checks before FGS type declaration
    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun updateNotification(contactName: String, hasVideo: Boolean, duration: Long) {
        val notification = buildNotification(contactName, hasVideo, duration)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun updateNotificationStatus(contactName: String, hasVideo: Boolean, statusText: String) {
        // Duration 0 turns the chronometer off, and statusOverride replaces the "type - duration"
        // text.
        val notification = buildNotification(contactName, hasVideo, 0, statusText)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun buildNotification(
        contactName: String,
        hasVideo: Boolean,
        duration: Long,
        statusOverride: String? = null
    ): android.app.Notification {
        // Intent to return to the call screen
        val returnIntent = CallActivity.returnIntent(this).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep the activity and end-call pending intents apart.
        // FLAG_UPDATE_CURRENT refreshes them on every rebuild.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            returnIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // End call action intent
        val endCallIntent = Intent(this, CallForegroundService::class.java).apply {
            action = ACTION_END_CALL
        }
        val endCallPendingIntent = PendingIntent.getService(
            this,
            1,
            endCallIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val callTypeText = if (hasVideo) "Video call" else "Voice call"
        val durationText = formatDuration(duration)

        // Public version (lock screen) shows minimal info
        val publicVersion = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Ongoing call")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        // The lock screen shows publicVersion, which has no contact name, because this
        // notification is VISIBILITY_PRIVATE.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(contactName)
            .setContentText(statusOverride ?: "$callTypeText - $durationText")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setUsesChronometer(duration > 0)
            .setWhen(if (duration > 0) System.currentTimeMillis() - (duration * 1000) else System.currentTimeMillis())
            .addAction(
                R.drawable.ic_launcher_foreground,
                "End Call",
                endCallPendingIntent
            )
            .build()
    }

    private fun formatDuration(seconds: Long): String {
        // For example, 3725 seconds gives 01:02:05, and 125 seconds gives 02:05 because the hour
        // part is omitted when it is 0.
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, secs)
        } else {
            String.format("%02d:%02d", minutes, secs)
        }
    }
}
