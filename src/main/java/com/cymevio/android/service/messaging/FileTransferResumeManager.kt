package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.PartialTransferMetadata
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Manages resumable/partial file transfer state via on-disk metadata stored in
 * incoming-transfers/{fileId}/metadata.json under the staging root.
 *
 * On security wipe the entire incoming-transfers/ directory is deleted.
 */
@Singleton
class FileTransferResumeManager @Inject constructor(
    private val fileStorageRepository: FileStorageRepository,
) : WipeLifecycleListener {

    companion object {
        private const val TAG = "FileResumeManager"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms.
         */
        private const val PARTIAL_TTL_MS = 24 * 60 * 60 * 1000L  // 24h
        private const val METADATA_FILE = "metadata.json"
    }

    // Tracks which fileIds already have a resume pending.
    private val pendingResumes: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    /**
     * Marks a resume as pending and returns true if it was newly added.
     * Returns false if this fileId was already pending.
     */
    fun markResumePending(fileId: String): Boolean = pendingResumes.add(fileId)

    /** Removes [fileId] from the pending resumes. */
    fun clearResumePending(fileId: String) { pendingResumes.remove(fileId) }

    /**
     * Writes partial transfer metadata to disk.
     * Writes via a temp file then renames into place.
     */
    suspend fun saveTransferMetadata(metadata: PartialTransferMetadata): Unit = withContext(Dispatchers.IO) {
        try {
            // With no staging root, nothing is written and the call returns normally.
            val stagingRoot = fileStorageRepository.getStagingRoot() ?: return@withContext
            // The directory name is the sanitized fileId, so "a/../b" becomes "a___b" and stays
            // one level below incoming-transfers.
            val dir = File(stagingRoot, "incoming-transfers/${sanitize(metadata.fileId)}")
            dir.mkdirs()
            val metaFile = File(dir, METADATA_FILE)
            val json = JSONObject().apply {
                put("fileId",     metadata.fileId)
                put("fileName",   metadata.fileName)
                put("nSegments",  metadata.nSegments)
                put("contactId",  metadata.contactId)
                put("createdAt",  metadata.createdAt)
            }.toString()
            // Write to a temp file, then rename into place
            val tmp = File(dir, "$METADATA_FILE.tmp")
            tmp.writeText(json)
            // renameTo reports failure by returning false rather than throwing. The fallback
            // writes metaFile directly, then removes the leftover temp file.
            if (!tmp.renameTo(metaFile)) {
                // rename failed; fall back to direct write
                metaFile.writeText(json)
                tmp.delete()
            }
        } catch (e: Exception) {
            // Any I/O or JSON error is only logged, so callers never see a failure.
            Log.e(TAG, "Failed to save transfer metadata: ${e.message}")
        }
    }

    /**
     * Scans incoming-transfers/ for partial transfers belonging to [contactId].
     * Returns a list of PartialTransferMetadata + the set of received segment codes per transfer.
     * Entries older than PARTIAL_TTL_MS are deleted instead.
     */
    suspend fun findPartialTransfers(contactId: String): List<Pair<PartialTransferMetadata, Set<Int>>> =
        withContext(Dispatchers.IO) {
            val results = mutableListOf<Pair<PartialTransferMetadata, Set<Int>>>()
            val now = System.currentTimeMillis()

            val stagingRoot = fileStorageRepository.getStagingRoot() ?: return@withContext results
            val incomingRoot = File(stagingRoot, "incoming-transfers")
            if (!incomingRoot.exists()) return@withContext results

            // listFiles returns null on an I/O error, in which case the result stays empty.
            incomingRoot.listFiles()?.forEach { dir ->
                if (!dir.isDirectory) return@forEach
                val metaFile = File(dir, METADATA_FILE)
                if (!metaFile.exists()) return@forEach
                try {
                    val json = JSONObject(metaFile.readText())
                    val nSegmentsCheck = json.getInt("nSegments")
                    // Skip transfers with a non-positive or too large segment count — these are malformed
                    if (nSegmentsCheck <= 0 || nSegmentsCheck > FileTransferService.MAXIMUM_SEGMENT_COUNT) return@forEach
                    val metadata = PartialTransferMetadata(
                        fileId    = json.getString("fileId"),
                        fileName  = json.getString("fileName"),
                        nSegments = nSegmentsCheck,
                        contactId = json.getString("contactId"),
                        createdAt = json.getLong("createdAt"),
                    )
                    // Purge expired entries
                    if (now - metadata.createdAt > PARTIAL_TTL_MS) {
                        // Expiry is checked before the contact filter, so a scan for one contact
                        // also purges expired transfers belonging to other contacts.
                        fileStorageRepository.deleteIncomingTransfer(metadata.fileId)
                        return@forEach
                    }
                    if (metadata.contactId != contactId) return@forEach
                    // Get which segments have been received
                    val codes = fileStorageRepository.getReceivedSegmentCodes(metadata.fileId)
                    // An empty set means nothing has arrived, and a set of nSegments or more means
                    // the transfer is complete. Only strictly partial transfers are offered for
                    // resume.
                    if (codes.isNotEmpty() && codes.size < metadata.nSegments) {
                        results.add(Pair(metadata, codes))
                    }
                } catch (e: Exception) {
                    // Unreadable metadata is skipped here but not deleted; cleanupExpiredPartials
                    // removes it.
                    Log.w(TAG, "Skipping invalid metadata in ${dir.name}: ${e.message}")
                }
            }
            results
        }

    /**
     * Builds the JSON payload announcing that a resume is available.
     */
    fun buildResumeAvailablePayload(
        fileId: String,
        receivedSegmentCodes: Set<Int>,
        fileName: String,
    ): String {
        return JSONObject().apply {
            put("fileId",              fileId)
            put("fileName",            fileName)
            // This field carries the number of received codes, not the highest code: a set of {0,
            // 1, 2, 5} sends 4.
            put("lastSegmentReceived", receivedSegmentCodes.size)
        }.toString()
    }

    /**
     * Builds the JSON payload accepting a resume.
     */
    fun buildResumeAcceptedPayload(fileId: String, resumeFromSegment: Int): String {
        return JSONObject().apply {
            put("fileId",            fileId)
            put("resumeFromSegment", resumeFromSegment)
        }.toString()
    }

    /**
     * Builds the JSON payload rejecting a resume.
     */
    fun buildResumeRejectedPayload(fileId: String, reason: String): String {
        return JSONObject().apply {
            put("fileId", fileId)
            put("reason", reason)
        }.toString()
    }

    /**
     * Deletes all partial transfers that are older than PARTIAL_TTL_MS,
     * as well as those whose metadata cannot be read.
     */
    suspend fun cleanupExpiredPartials(): Unit = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val stagingRoot = fileStorageRepository.getStagingRoot() ?: return@withContext
        val incomingRoot = File(stagingRoot, "incoming-transfers")
        if (!incomingRoot.exists()) return@withContext

        var cleaned = 0
        incomingRoot.listFiles()?.forEach { dir ->
            if (!dir.isDirectory) return@forEach
            val metaFile = File(dir, METADATA_FILE)
            // Directories without metadata.json are left in place by both scans.
            if (!metaFile.exists()) return@forEach
            try {
                val json = JSONObject(metaFile.readText())
                val createdAt = json.getLong("createdAt")
                // The comparison is strict, so an entry exactly 86,400,000 ms old survives. A
                // future createdAt gives a negative age and is also kept.
                if (now - createdAt > PARTIAL_TTL_MS) {
                    // Deletion goes by the directory name, which is the sanitized fileId.
                    fileStorageRepository.deleteIncomingTransfer(dir.name)
                    cleaned++
                }
            } catch (e: Exception) {
                // Unreadable metadata is treated as expired
                fileStorageRepository.deleteIncomingTransfer(dir.name)
                cleaned++
            }
        }
        if (cleaned > 0) Log.i(TAG, "Cleaned up $cleaned expired partial transfers")
    }

    // ── WipeLifecycleListener ─────────────────────────────────────────────────

    override suspend fun onWipeStarting() {
        // Clear pending-resume tracking
        pendingResumes.clear()
        // Security wipe: delete entire incoming-transfers/ directory immediately
        try {
            // Pending resumes were already cleared above, so they are dropped even when there is
            // no staging root or deletion fails.
            val stagingRoot = fileStorageRepository.getStagingRoot() ?: return
            val incomingRoot = File(stagingRoot, "incoming-transfers")
            if (incomingRoot.exists()) {
                incomingRoot.deleteRecursively()
                Log.i(TAG, "Deleted incoming-transfers directory during security wipe")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete incoming-transfers during wipe: ${e.message}")
        }
    }

    override fun onWipeCompleted() { /* no-op */ }

    /**
     * Null characters are removed first, then forward slashes and backslashes, then "..", each
     * replaced by "_".
     */
    private fun sanitize(component: String): String =
        component.replace("\u0000", "").replace("[/\\\\]".toRegex(), "_").replace("..", "_")
}
