/*
 * Checks that message expiry and replay-nonce expiry are strict, using MessageRepositoryImpl and
 * ReplayNonceRepositoryImpl over one rig database. An item counts as expired only once the given
 * time passes its deadline. After that the sweep deletes it, and the next-expiry query stops
 * reporting it.
 */
package com.cymevio.android.data

import com.cymevio.android.data.repository.ReplayNonceRepositoryImpl
import com.cymevio.android.domain.model.ExpirationMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Expiry sweep: timed messages come due and go; expired replay nonces are purged. */
@RunWith(RobolectricTestRunner::class)
class DisappearingMessagesTest {

    @Test
    fun expiredMessagesAndNoncesAreSwept() = runBlocking {
        DataTestRig().use { rig ->
            val timed = rig.messages.sendMessage("c1", "soon gone", ExpirationMode.TIMED, 30.0)
            rig.messages.sendMessage("c2", "stays")
            // TIMED with 30.0 gives a deadline 30_000 ms after the send timestamp: a timestamp of
            // 1_000 would give expiresAt 31_000.
            val expiresAt = timed.timestamp + 30_000
            assertEquals(expiresAt, timed.expiresAt)

            assertEquals(expiresAt, rig.messages.getNextExpirationTime(timed.timestamp))
            // At exactly expiresAt nothing is due yet. One millisecond later only c1 is, because
            // the untimed message to c2 has no deadline.
            assertEquals(emptyList<String>(), rig.messages.getContactIdsWithExpiredMessages(expiresAt))
            assertEquals(listOf("c1"), rig.messages.getContactIdsWithExpiredMessages(expiresAt + 1))
            assertEquals(1, rig.messages.deleteExpiredByExpiresAt(expiresAt + 1))
            assertNull(rig.messages.getMessageById(timed.id))
            assertNull(rig.messages.getNextExpirationTime(timed.timestamp))

            val nonces = ReplayNonceRepositoryImpl(rig.database.verifySeenNonceDao())
            nonces.recordSeen("peer", "sid", "n1", nowMillis = 1_000, ttlMillis = 500)
            assertTrue(nonces.isSeen("peer", "sid", "n1"))
            // 1_000 plus the 500 ms TTL is 1_500, so a purge at 1_501 removes the nonce and
            // returns the count 1.
            assertEquals(1, nonces.purgeExpired(nowMillis = 1_501))
            assertFalse(nonces.isSeen("peer", "sid", "n1"))
        }
    }
}
