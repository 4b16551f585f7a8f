package com.cymevio.android.service.messaging

import com.cymevio.android.twopeer.TwoUserTestBase
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * J36: a text that Alice (this test's app) sends to Bob (the class's peer) after they
 * verified each other travels over the data channel, is stored at Bob as incoming, and Bob's
 * delivery confirmation moves Alice's copy to DELIVERED.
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
}
