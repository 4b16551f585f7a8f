package com.cymevio.android.service.notification

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.data.repository.MessageRepositoryImpl
import com.cymevio.android.data.repository.UserRepositoryImpl
import com.cymevio.android.domain.usecase.AddContactUseCase
import com.cymevio.android.presentation.screens.home.HomeViewModel
import com.cymevio.android.presentation.state.IdentityRotationToastCoordinator
import com.cymevio.android.service.identity.CodeRotationService
import com.cymevio.android.service.identity.ContactCodeResetCoordinator
import com.cymevio.android.service.messaging.MessageExpirationService
import com.cymevio.android.service.signaling.NetworkHealthMonitor
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.signaling.PeerPresenceManager
import com.cymevio.android.service.signaling.SignalingConnectionManager
import com.cymevio.android.twopeer.AwaitMessage
import com.cymevio.android.twopeer.SendText
import com.cymevio.android.twopeer.TwoUserTestBase
import com.cymevio.android.twopeer.openChat
import com.cymevio.android.util.NetworkStatusProvider
import com.cymevio.android.util.log.AndroidLogger
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * A text from Bob (the class's peer) raises a notification at Alice (this test's app) whose
 * tap opens the chat with Bob; once Alice opens that chat her copy is read and her read receipt
 * makes Bob's copy READ. And Bob's texts count as unread on Alice's Home until she marks them read.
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

    @Test
    fun textsFromBobShowAsUnreadOnHomeUntilMarkedRead() {
        val users = introduce()
        val alice = users.alice
        // Home's view model as the component builds it.
        val home = HomeViewModel(
            alice.get<ContactRepositoryImpl>(), alice.get<MessageRepositoryImpl>(), alice.get<UserRepositoryImpl>(),
            alice.get<SignalingConnectionManager>(), alice.get<PeerPresenceManager>(), alice.get<NetworkStatusProvider>(),
            alice.get<NetworkHealthMonitor>(),
            AddContactUseCase(alice.get<ContactRepositoryImpl>(), alice.get<PeerDiscoveryService>(), alice.get<AndroidLogger>()),
            alice.get<ContactCodeResetCoordinator>(), alice.get<IdentityRotationToastCoordinator>(),
            alice.get<CodeRotationService>(), alice.get<MessageExpirationService>(),
        )
        // Bob's unread count on Home once it is [count], or as it stands when that does not come.
        fun bobsUnread(count: Int): Int? = alice.await {
            val unread = home.uiState.map { state -> state.contacts.singleOrNull { it.contact.id == users.bobId }?.unreadCount }
            withTimeoutOrNull(30_000) { unread.first { it == count } } ?: unread.first()
        }

        bob.run(SendText::class, users.aliceId, "one ${System.nanoTime()}")
        bob.run(SendText::class, users.aliceId, "two ${System.nanoTime()}")

        assertEquals(2, bobsUnread(2))
        assertTrue(home.uiState.value.hasUnread)
        home.onMarkSelectedAsRead()
        assertEquals(0, bobsUnread(0))
        assertFalse(home.uiState.value.hasUnread)
    }
}
