package com.cymevio.android.service.messaging

import android.content.Context
import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.data.repository.MessageRepositoryImpl
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.twopeer.AwaitGone
import com.cymevio.android.twopeer.AwaitMessage
import com.cymevio.android.twopeer.SendText
import com.cymevio.android.twopeer.TwoUserTestBase
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * With a 5-second timer on the chat (the chat-info setting), a text Alice sends to Bob carries
 * the timer; once it has run out, the expiry sweep (ExpirationSweepWorker's run at Alice, the
 * MessageExpirationService sweep at Bob) deletes the message on both sides.
 */
class DisappearingMessageDeliveryTest : TwoUserTestBase() {

    @Test
    fun timedMessageIsDeletedOnBothSidesWhenItsTimeRunsOut() {
        val users = introduce()
        val alice = users.alice
        val text = "soon gone ${System.nanoTime()}"
        alice.await { alice.get<ContactRepositoryImpl>().updateExpiration(users.bobId, ExpirationMode.TIMED, 5.0) }

        val sent = alice.run(SendText::class, users.bobId, text)

        assertEquals("INCOMING DELIVERED", bob.run(AwaitMessage::class, users.aliceId, text, "DELIVERED"))
        alice.await {
            val expiresAt = alice.get<MessageRepositoryImpl>().getMessageById(sent)!!.expiresAt!!
            delay(expiresAt - System.currentTimeMillis() + 1)
        }
        ExpirationSweepWorker.cancel(alice.app as Context)
        ExpirationSweepWorker.schedule(alice.app as Context)
        assertEquals("gone", alice.run(AwaitGone::class, users.bobId, text))
        assertEquals("gone", bob.run(AwaitGone::class, users.aliceId, text))
    }
}
