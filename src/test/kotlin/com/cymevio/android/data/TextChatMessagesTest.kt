/*
 * Drives one contact's conversation through the rig's message repository. A stored incoming
 * message and a sent one are read back in timestamp order, then read marks and unread counts are
 * checked as more messages arrive. Each step depends on the state the earlier ones left, so the
 * assertions hold only in this order.
 */
package com.cymevio.android.data

import com.cymevio.android.data.local.database.entities.ContactEntity
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Text chat: messages saved in order, unread state from the viewed cursor, marking read. */
@RunWith(RobolectricTestRunner::class)
class TextChatMessagesTest {

    /**
     * Builds an incoming, delivered text message for contact c1, with a body that repeats the id
     * and a timestamp of at.
     */
    private fun incoming(id: String, at: Long) = ChatMessage(
        id, "c1", "hi $id", MessageDirection.INCOMING, MessageStatus.DELIVERED, MessageType.TEXT, at
    )

    @Test
    fun savesInOrderCountsUnreadAndMarksRead() = runBlocking {
        // use closes the rig when the block ends, also when an assertion fails.
        DataTestRig().use { rig ->
            rig.database.contactDao().insert(ContactEntity(id = "c1", alias = "Ada"))
            // The test expects receiveMessage to report true for a message it stores.
            assertTrue(rig.messages.receiveMessage(incoming("m1", 1_000)))
            val sent = rig.messages.sendMessage("c1", "hello")
            // The sent message is stamped later than the received one's 1_000, so it sorts after
            // it in the observed list.
            assertTrue(sent.timestamp > 1_000)
            assertEquals(listOf("m1", sent.id), rig.messages.observeMessagesForContact("c1").first().map { it.id })
            assertEquals(MessageStatus.SENDING, rig.messages.getMessageById(sent.id)!!.status)

            rig.messages.markAllAsReadForContacts(listOf("c1"))
            assertEquals(0, rig.messages.getUnreadCount("c1"))
            rig.messages.receiveMessage(incoming("m2", sent.timestamp + 1))
            rig.messages.receiveMessage(incoming("m3", sent.timestamp + 2))
            // Two incoming messages newer than the read mark give the pair (2, "m2"): the unread
            // count and the oldest unread id.
            assertEquals(2 to "m2", rig.messages.getUnreadState("c1"))

            // Both ids are marked read at the given time, which comes back as readAt.
            rig.messages.markMessagesAsRead(listOf("m2", "m3"), readAtMs = 5_000)
            val read = rig.messages.getMessageById("m3")!!
            assertEquals(MessageStatus.READ, read.status)
            assertEquals(5_000L, read.readAt)
            rig.messages.updateMessageStatus(sent.id, MessageStatus.DELIVERED)
            assertEquals(MessageStatus.DELIVERED, rig.messages.getMessageById(sent.id)!!.status)
            // The last message is the one with the newest timestamp, sent.timestamp + 2.
            assertEquals("m3", rig.messages.observeLastMessage("c1").first()!!.id)
        }
    }
}
