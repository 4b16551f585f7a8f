/*
 * Drives QueuedMessageRepositoryImpl over the rig's queued-message table, with rows inserted out
 * of time order. It checks ordering, retry bookkeeping, the file-backed expiry query, and deletion
 * both by id and by original message id.
 */
package com.cymevio.android.data

import com.cymevio.android.data.repository.QueuedMessageRepositoryImpl
import com.cymevio.android.domain.model.QueuedMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Offline queue: queued messages read back oldest first, count retries and leave when removed. */
@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {

    /**
     * Builds a fresh entry that has no attempts and has never been tried. Its originalMessageId is
     * m-<id>, for deleteByOriginalMessageId to match.
     */
    private fun queued(id: String, contactId: String, content: String, at: Long) =
        QueuedMessage(id, contactId, content, originalMessageId = "m-$id", createdAt = at, attempts = 0, lastAttemptAt = null)

    @Test
    fun queueReadsBackInOrderAndRemoves() = runBlocking {
        DataTestRig().use { rig ->
            val queue = QueuedMessageRepositoryImpl(rig.database.queuedMessageDao())
            listOf("q2" to 2_000L, "q1" to 1_000L, "q3" to 3_000L).forEach { (id, at) ->
                queue.insert(queued(id, "c1", "sealed-$id", at))
            }
            queue.insert(queued("f1", "c2", "store-forward/f1.bin", 500))

            // Rows come back ordered by createdAt. f1, created at 500, is older than the 900
            // cutoff and is left out.
            assertEquals(listOf("q1", "q2", "q3"), queue.getActivePending(maxAttempts = 3, ttlCutoffMs = 900).map { it.id })
            queue.incrementAttempts("q1", nextRetryAt = 9_000)
            assertEquals(1 to 9_000L, queue.getById("q1")!!.let { it.attempts to it.nextRetryAt })
            assertEquals(listOf("store-forward/f1.bin"), queue.getExpiredFileBackedPaths(cutoffTime = 900, maxAttempts = 3, now = 0))

            queue.deleteByOriginalMessageId("m-q2")
            queue.delete("q3")
            assertEquals(listOf("q1"), queue.getByContactId("c1").map { it.id })
            // The count spans all contacts: q1 for c1 and f1 for c2.
            assertEquals(2, queue.getCount())
        }
    }
}
