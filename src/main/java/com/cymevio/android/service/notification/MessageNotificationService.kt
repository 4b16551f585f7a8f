/*
 * Posts one local notification per contact for incoming messages, after checking in turn whether
 * that chat is on screen, whether the contact is muted and whether notifications may be posted.
 * Each notification's id comes from hashing the prefix plus the contact id, so a new message from
 * the same contact replaces that contact's notification, and cancelNotificationsForContact removes
 * it with the same formula. Tapping opens the app with the contact id attached.
 */
package com.cymevio.android.service.notification

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.cymevio.android.R
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.NotificationCleaner
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Posts local notifications for incoming messages.
 * Skips notification when user is currently viewing the conversation with that contact.
 */
@Singleton
class MessageNotificationService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val contactRepository: ContactRepository,
    private val activeChatTracker: ActiveChatTracker
) : NotificationCleaner {

    /**
     * EXTRA_CONTACT_ID and ACTION_OPEN_CHAT are public; whatever handles the tap intent reads the
     * contact id under EXTRA_CONTACT_ID.
     */
    companion object {
        private const val NOTIFICATION_PREFIX = "msg_"
        private const val NOTIFICATION_GROUP = "prvc_messages"
        const val EXTRA_CONTACT_ID = "notification_contact_id"
        const val ACTION_OPEN_CHAT = "com.cymevio.android.ACTION_OPEN_CHAT"
    }

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Show a notification for an incoming message, unless the user is
     * currently viewing the conversation with that contact.
     *
     * @param message the incoming chat message
     */
    suspend fun notifyIncomingMessage(message: ChatMessage) {
        val contactId = message.contactId

        // Don't notify if user is looking at this conversation
        if (activeChatTracker.isActiveChat(contactId)) return

        val contact = contactRepository.getContact(contactId)
        // A contact missing from the repository counts as not muted, so unknown senders still
        // notify.
        if (contact?.isMuted == true) return

        if (!hasNotificationPermission()) return

        // Without a stored contact the title is the id cut to eight characters, e.g.
        // "abcdef123456" becomes "abcdef12"; shorter ids stay whole.
        val contactName = contact?.displayName ?: contactId.take(8)

        val tapIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?: Intent(ACTION_OPEN_CHAT).apply {
                setPackage(context.packageName)
            }
        // The action is overwritten whichever intent was chosen above, so the tap target always
        // carries ACTION_OPEN_CHAT and the contact extra.
        tapIntent.apply {
            action = ACTION_OPEN_CHAT
            putExtra(EXTRA_CONTACT_ID, contactId)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Doubles as the PendingIntent request code, so each contact gets its own PendingIntent
        // and FLAG_UPDATE_CURRENT refreshes its extras instead of reusing another contact's.
        val notificationId = "$NOTIFICATION_PREFIX$contactId".hashCode()
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The text is a fixed string resource, so the message body never appears in the
        // notification.
        val builder = NotificationCompat.Builder(context, "prvc_messages")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(contactName)
            .setContentText(context.getString(R.string.notification_new_message))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setGroup(NOTIFICATION_GROUP)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        val notification = builder.build()
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Cancel the message notification for a specific contact.
     */
    override fun cancelNotificationsForContact(contactId: String) {
        // Must use the same id formula as notifyIncomingMessage, or the cancel will miss.
        val notificationId = "$NOTIFICATION_PREFIX$contactId".hashCode()
        notificationManager.cancel(notificationId)
    }

    private fun hasNotificationPermission(): Boolean {
        // POST_NOTIFICATIONS is only a runtime permission from API 33, so older devices pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }
}
