package com.cymevio.android.service.messaging

import com.cymevio.android.twopeer.AwaitMessage
import com.cymevio.android.twopeer.TwoUserTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.webrtc.PeerConnection

/**
 * A text that Alice (this test's app) sends to Bob (the class's peer) after they
 * verified each other travels over the data channel, is stored at Bob as incoming, and Bob's
 * delivery confirmation moves Alice's copy to DELIVERED. Where no data channel opens, the
 * signalling server's relay carries it.
 */
class TextMessageDeliveryTest : TwoUserTestBase() {

    @Test
    fun textSentByOneUserIsStoredAtTheOtherAndConfirmedDelivered() {
        val users = introduce()
        val text = "hello bob ${System.nanoTime()}"

        val (atBob, atAlice) = users.aliceSendsToBob(text)

        assertEquals("INCOMING DELIVERED", atBob)
        assertEquals("OUTGOING DELIVERED", atAlice)
    }

    /**
     * With no direct path between the two (the WebRTC stand-in's [PeerConnection.NO_DIRECT_PATH]
     * at Alice), the text goes out as a RELAY message through signalling and is SENT at once;
     * Bob's confirmation, relayed back, makes it DELIVERED while still no channel is open.
     */
    @Test
    fun textGoesThroughTheRelayWhenNoDataChannelOpens() {
        val users = introduce()
        val alice = users.alice
        val connections = alice.get<MessagingConnectionManager>()
        val text = "relayed ${System.nanoTime()}"
        System.setProperty(PeerConnection.NO_DIRECT_PATH, "true")
        try {
            alice.await { connections.closeConnection(users.bobId) }

            val sent = alice.await { alice.get<MessagingServiceImpl>().sendMessage(users.bobId, text) }

            assertEquals("SENT", sent.status.name)
            assertEquals("INCOMING DELIVERED", bob.run(AwaitMessage::class, users.aliceId, text, "DELIVERED"))
            assertEquals("OUTGOING DELIVERED", alice.run(AwaitMessage::class, users.bobId, text, "DELIVERED"))
            assertTrue(ShadowLog.getLogsForTag("RelayTransport").any { it.msg.contains("correlation: ${sent.id.take(8)}") })
            assertFalse(connections.hasConnection(users.bobId))
        } finally {
            System.clearProperty(PeerConnection.NO_DIRECT_PATH)
        }
    }
}
