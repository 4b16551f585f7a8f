/*
 * Checks FileTransferRepositoryImpl and FileQueueManager against the rig's database and file
 * storage. Each of a queued file's segments is stored by its list position, with the staging path
 * the callback gives for that position, and read back in that order. The segments go when the file
 * row is deleted. A staging segment that FileQueueManager writes before any file row exists still
 * survives the expired-file cleanup.
 */
package com.cymevio.android.data

import com.cymevio.android.data.repository.FileStorageRepositoryImpl
import com.cymevio.android.data.repository.FileTransferRepositoryImpl
import com.cymevio.android.domain.model.FileSegment
import com.cymevio.android.domain.model.FileTransfer
import com.cymevio.android.service.messaging.FileQueueManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Offline files: a queued file keeps its staged segments in order and takes them when it goes. */
@RunWith(RobolectricTestRunner::class)
class FileTransferQueueTest {

    @Test
    fun queuedFileKeepsSegmentsInOrder() = runBlocking {
        DataTestRig().use { rig ->
            val files = FileTransferRepositoryImpl(rig.database.queuedFileDao(), FileStorageRepositoryImpl(rig.context))
            files.insertQueuedFile(FileTransfer("f1", "a.txt", 0, "text/plain", "c1", nSegments = 3, originalMessageId = "m1"))
            // Segment codes 7, 3 and 5 sit at positions 0, 1 and 2, and the callback below
            // receives the position, not the code.
            val segments = listOf(7, 3, 5).map { FileSegment("f1", it) }
            // A segment whose staging path is missing is not stored.
            files.insertSegments("f1", segments) { index -> if (index == 1) null else "staging/f1/$index" }

            // Order follows position, not code: code 3 at position 1 got no path and is absent,
            // which leaves 7 then 5.
            assertEquals(listOf(7 to "staging/f1/0", 5 to "staging/f1/2"), files.getSegmentsForFile("f1").map { it.first.segmentCode to it.second })
            assertEquals(listOf("f1"), files.getPendingFilesForContact("c1").map { it.id })
            assertEquals(listOf("c1"), files.getContactIdsWithQueuedFiles())

            // Deleting the queued file also removes its stored segments.
            files.deleteQueuedFile("f1")
            assertEquals(emptyList<Pair<FileSegment, String>>(), files.getSegmentsForFile("f1"))
        }
    }

    @Test
    fun segmentsStagedBeforeTheFileIsQueuedSurviveCleanup() = runBlocking {
        DataTestRig().use { rig ->
            val queue = FileQueueManager(rig.fileTransfers, rig.files)
            queue.writeFileStagingSegment("f2", 1, byteArrayOf(1, 2, 3))
            queue.cleanupExpiredFiles()
            // No queued row for f2 exists, yet its bytes can still be read after the cleanup.
            assertArrayEquals(byteArrayOf(1, 2, 3), rig.files.readFileStagingSegment("f2", 1))
        }
    }
}
