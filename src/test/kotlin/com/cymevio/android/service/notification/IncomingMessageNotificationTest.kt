package com.cymevio.android.service.notification

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import com.cymevio.android.twopeer.AwaitMessage
import com.cymevio.android.twopeer.SendText
import com.cymevio.android.twopeer.TwoUserTestBase
import com.cymevio.android.twopeer.openChat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * J37: a text from Bob (the class's peer) raises a notification at Alice (this test's app) whose
 * tap opens the chat with Bob; once Alice opens that chat her copy is read and her read receipt
 * makes Bob's copy READ.
 */
class IncomingMessageNotificationTest : TwoUserTestBase() {

    @Test
    fun incomingTextNotifiesAndOpeningTheChatSendsAReadReceipt() {
        val users = introduce()
        val alice = users.alice
        shadowOf(alice.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val text = "hello alice ${System.nanoTime()}"

        bob.run(SendText::class, users.aliceId, text)

        // Alice confirms delivery after she has posted the notification.
        assertEquals("OUTGOING DELIVERED", bob.run(AwaitMessage::class, users.aliceId, text, "DELIVERED"))
        val posted = shadowOf(alice.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MessageNotificationService.ACTION_OPEN_CHAT, tap.action)
        assertEquals(users.bobId, tap.getStringExtra(MessageNotificationService.EXTRA_CONTACT_ID))

        alice.openChat(users.bobId)
        assertEquals("INCOMING READ", alice.run(AwaitMessage::class, users.bobId, text, "READ"))
        // The chat sends its read receipt half a second after marking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("OUTGOING READ", bob.run(AwaitMessage::class, users.aliceId, text, "READ"))
    }
}
