/*
 * Room data access for a queue of files, each a queued_files row with its ordered pieces in
 * queued_file_segments. Selection and retry share three fields: a file is eligible once it was
 * never tried (lastAttemptAt 0) or once its own retryIntervalMs has passed since lastAttemptAt,
 * and incrementAttempts raises attempts and restamps lastAttemptAt after each try. Cleanup removes
 * rows past their own expiresInMs or at the attempt cap, which defaults to 30 in every query that
 * takes it, and the per-contact queries list, count or clear one contact's files.
 */
package com.cymevio.android.data.local.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cymevio.android.data.local.database.entities.QueuedFileEntity
import com.cymevio.android.data.local.database.entities.QueuedFileSegmentEntity

@Dao
interface QueuedFileDao {
    /**
     * REPLACE deletes any row with the same key and inserts the new one, so re-queuing an existing
     * fileId overwrites its attempt and timing fields.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFile(file: QueuedFileEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSegments(segments: List<QueuedFileSegmentEntity>)

    @Query("SELECT * FROM queued_files WHERE fileId = :fileId")
    suspend fun getFile(fileId: String): QueuedFileEntity?

    @Query("SELECT * FROM queued_files WHERE attempts < :maxAttempts AND (lastAttemptAt = 0 OR lastAttemptAt + retryIntervalMs < :now) ORDER BY queuedAt LIMIT 1")
    suspend fun getPendingFiles(now: Long = System.currentTimeMillis(), maxAttempts: Int = 30): List<QueuedFileEntity>

    /**
     * Returns at most one row, the earliest queuedAt, as getPendingFiles also does; e.g.
     * lastAttemptAt 1000 and retryIntervalMs 5000 make a file eligible at now 6001 but not at
     * 6000, since the test is strict.
     */
    @Query("SELECT * FROM queued_files WHERE contactId = :contactId AND attempts < :maxAttempts AND (lastAttemptAt = 0 OR lastAttemptAt + retryIntervalMs < :now) ORDER BY queuedAt LIMIT 1")
    suspend fun getPendingFilesForContact(contactId: String, now: Long = System.currentTimeMillis(), maxAttempts: Int = 30): List<QueuedFileEntity>

    /**
     * Ordered by segmentIndex, so the list comes back in index order whatever order the segments
     * were inserted in.
     */
    @Query("SELECT * FROM queued_file_segments WHERE fileId = :fileId ORDER BY segmentIndex")
    suspend fun getSegmentsForFile(fileId: String): List<QueuedFileSegmentEntity>

    @Query("SELECT fileId FROM queued_files")
    suspend fun getAllFileIds(): List<String>

    // lastAttemptAt is stamped with the current time in milliseconds
    @Query("UPDATE queued_files SET attempts = attempts + 1, lastAttemptAt = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE fileId = :fileId")
    suspend fun incrementAttempts(fileId: String)

    /**
     * Each row expires by its own expiresInMs: queuedAt 1000 with expiresInMs 500 is removed once
     * now exceeds 1500. Returns the number of rows removed.
     */
    @Query("DELETE FROM queued_files WHERE queuedAt < :now - expiresInMs")
    suspend fun deleteExpired(now: Long = System.currentTimeMillis()): Int

    @Query("DELETE FROM queued_files WHERE attempts >= :maxAttempts")
    suspend fun deleteExceededAttempts(maxAttempts: Int = 30): Int

    /**
     * Selects exactly the rows that deleteExpired and deleteExceededAttempts together would
     * remove, so they can be inspected first; unlike those, now has no default here.
     */
    @Query("SELECT * FROM queued_files WHERE queuedAt < :now - expiresInMs OR attempts >= :maxAttempts")
    suspend fun getExpiredFiles(now: Long, maxAttempts: Int = 30): List<QueuedFileEntity>

    @Query("DELETE FROM queued_files WHERE fileId = :fileId")
    suspend fun deleteFile(fileId: String)

    /**
     * Rows with a null contactId are left out, so files without a contact never show up here.
     */
    @Query("SELECT DISTINCT contactId FROM queued_files WHERE contactId IS NOT NULL")
    suspend fun getContactIdsWithQueuedFiles(): List<String>

    @Query("SELECT fileId FROM queued_files WHERE contactId = :contactId")
    suspend fun getFileIdsForContact(contactId: String): List<String>

    @Query("SELECT * FROM queued_files WHERE contactId = :contactId")
    suspend fun getFilesForContact(contactId: String): List<QueuedFileEntity>

    @Query("DELETE FROM queued_files WHERE contactId = :contactId")
    suspend fun deleteFilesForContact(contactId: String)

    @Query("SELECT COUNT(*) FROM queued_files WHERE contactId = :contactId")
    suspend fun getCountForContact(contactId: String): Int

    @Query("SELECT COUNT(*) FROM queued_files")
    suspend fun getCount(): Int

    @Query("DELETE FROM queued_files")
    suspend fun deleteAll()
}
