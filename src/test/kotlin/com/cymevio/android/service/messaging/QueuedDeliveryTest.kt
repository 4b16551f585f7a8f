package com.cymevio.android.service.messaging

import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.signaling.PeerPresenceManager
import com.cymevio.android.twopeer.AppVisibility
import com.cymevio.android.twopeer.AwaitMessage
import com.cymevio.android.twopeer.Device
import com.cymevio.android.twopeer.SendText
import com.cymevio.android.twopeer.TwoUserTestBase
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Store and forward: a text that Alice sends while Bob's app has left the signalling server
 * (it went to the background) stays SENDING with a queued copy, and reaches Bob once he is back;
 * his delivery confirmation makes Alice's copy DELIVERED.
 */
class QueuedDeliveryTest : TwoUserTestBase() {

    @Test
    fun textToAnAbsentUserIsQueuedAndDeliveredWhenHeReturns() {
        val users = introduce()
        val alice = users.alice
        val text = "while you were away ${System.nanoTime()}"
        assertEquals("DISCONNECTED", bob.run(AppVisibility::class, "background"))
        awaitGone(alice, users.bobId)

        alice.run(SendText::class, users.bobId, text)

        assertEquals("OUTGOING SENDING", alice.run(AwaitMessage::class, users.bobId, text, "SENDING"))
        assertEquals(1, alice.await { alice.get<StoreForwardService>().getQueuedMessageCount(users.bobId) })
        assertEquals("CONNECTED", bob.run(AppVisibility::class, "foreground"))
        assertEquals("INCOMING DELIVERED", bob.run(AwaitMessage::class, users.aliceId, text, "DELIVERED"))
        assertEquals("OUTGOING DELIVERED", alice.run(AwaitMessage::class, users.bobId, text, "DELIVERED"))
    }

    /** Waits until neither discovery nor presence at [device] holds the contact's peer. */
    private fun awaitGone(device: Device, contactId: String) = device.await {
        val hash = device.get<ContactRepositoryImpl>().getContact(contactId)!!.nameHash!!.uppercase()
        combine(device.get<PeerDiscoveryService>().discoveredPeers, device.get<PeerPresenceManager>().onlinePeers) { found, online ->
            found.none { it.userHash.uppercase() == hash } && online[hash] == null
        }.first { it }
    }
}
