package com.cymevio.android.service.auditor

import com.cymevio.android.domain.model.auditor.VerificationAttempt
import com.cymevio.android.domain.repository.WipeLifecycleListener
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * File-backed bounded buffer for [VerificationAttempt] records.
 *
 * Persists attempts to `<bufferDir>/attempts.json` as a JSON array, and the install-wide
 * attempt counter to `<bufferDir>/attempts.json.counters`.
 *
 * Design rules:
 *  - **Bounded.** Only the most-recent [maxAttempts] records are kept; older ones are dropped FIFO.
 *  - **Atomic persist.** Writes go to a temp file, then a rename swaps it in.
 *  - **Tolerant of corrupt files.** A bad JSON parse deletes the file and starts fresh rather than crashing startup.
 *  - **Wipe semantics.** While a wipe is running, appends are dropped; the wipe clears the in-memory
 *    state and deletes all on-disk files.
 *
 * Thread safety: in-memory state is guarded by [lock]; disk writes are serialised under [ioLock].
 */
class FileBackedAuditorLogStore(
    private val bufferDir: File,
    private val maxAttempts: Int = 50,
) : AuditorLogStoring, WipeLifecycleListener {

    private val lock = ReentrantLock()
    private val ioLock = ReentrantLock()

    @Volatile
    private var wiped: Boolean = false

    /**
     * These must stay declared above cache and totalRecorded, because property initializers run in
     * declaration order and loadFromDisk and loadCountersFromDisk read these files and the
     * serializer.
     */
    private val bufferFile = File(bufferDir, BUFFER_FILE_NAME)
    private val tempFile = File(bufferDir, "$BUFFER_FILE_NAME.tmp")
    private val countersFile = File(bufferDir, "$BUFFER_FILE_NAME.counters")
    private val serializer = ListSerializer(VerificationAttempt.serializer())

    /** In-memory mirror of the on-disk buffer. Loaded on init; mutated alongside disk writes. */
    private var cache: List<VerificationAttempt> = loadFromDisk()

    /**
     * This is kept only in memory, so it restarts at 0 on every process start even when attempts
     * were loaded from disk.
     */
    private var evictedSinceClear: Int = 0

    /**
     * This is 0 when the counters file is missing or unparseable. Only a wipe resets it, not
     * clear().
     */
    private var totalRecorded: Int = loadCountersFromDisk()

    override val attemptCount: Int
        get() = lock.withLock { cache.size }

    override val bufferEvictedSinceClear: Int
        get() = lock.withLock { evictedSinceClear }

    override val totalAttemptsRecordedThisInstall: Int
        get() = lock.withLock { totalRecorded }

    override fun append(attempt: VerificationAttempt) {
        // This is a cheap early exit taken without the lock. The flag is checked again below
        // because a wipe can start at any point.
        if (wiped) return
        var mergedSnapshot = emptyList<VerificationAttempt>()
        var counterToPersist = 0
        lock.withLock {
            // Checked again under the lock, because a wipe may have started while this call was
            // waiting for it.
            if (wiped) return
            val merged = cache + attempt
            // Example: with maxAttempts 50 and 50 cached, merged has 51, so overflow is 1, the
            // oldest record is dropped and evictedSinceClear grows by 1.
            val overflow = (merged.size - maxAttempts).coerceAtLeast(0)
            cache = if (overflow > 0) merged.takeLast(maxAttempts) else merged
            evictedSinceClear += overflow
            totalRecorded += 1
            // cache is only ever reassigned, never mutated in place, so this snapshot stays
            // consistent after the lock is released.
            mergedSnapshot = cache
            counterToPersist = totalRecorded
        }
        // This re-check and the one inside ioLock stop a write from recreating files a wipe has
        // just deleted.
        if (wiped) return
        // Disk I/O runs outside lock so readers of the cache never wait on file writes. lock is
        // only ever taken briefly inside ioLock, never the reverse. Exceptions from persist reach
        // the caller after memory has already been updated.
        ioLock.withLock {
            if (wiped) return
            // Take the latest state so an older or pre-clear snapshot never overwrites newer data.
            lock.withLock {
                mergedSnapshot = cache
                counterToPersist = totalRecorded
            }
            persist(mergedSnapshot)
            persistCounters(counterToPersist)
        }
    }

    /**
     * Returns a copy, so callers never hold the cache reference itself.
     */
    override fun currentAttempts(): List<VerificationAttempt> = lock.withLock { cache.toList() }

    /** Empty the buffer and delete its files; the install-wide counter is kept. */
    override fun clear() {
        lock.withLock {
            cache = emptyList()
            evictedSinceClear = 0
        }
        // countersFile is deliberately left in place, so totalRecorded survives a restart.
        ioLock.withLock {
            if (bufferFile.exists()) bufferFile.delete()
            if (tempFile.exists()) tempFile.delete()
        }
    }

    override suspend fun onWipeStarting() {
        // Set before anything is cleared so concurrent appends drop out. It stays true until
        // onWipeCompleted; until then every append is discarded.
        wiped = true
        // Lock waits and file deletes block, so this runs on the IO dispatcher rather than the
        // caller's thread.
        withContext(Dispatchers.IO) {
            lock.withLock {
                // Unlike clear(), a wipe also resets the install-wide counter and deletes its
                // file.
                totalRecorded = 0
                cache = emptyList()
                evictedSinceClear = 0
            }
            ioLock.withLock {
                if (countersFile.exists()) countersFile.delete()
                if (bufferFile.exists()) bufferFile.delete()
                if (tempFile.exists()) tempFile.delete()
            }
        }
    }

    override fun onWipeCompleted() {
        wiped = false
    }

    // ----- persistence -----

    private fun loadFromDisk(): List<VerificationAttempt> {
        if (!bufferFile.exists()) return emptyList()
        return try {
            val raw = bufferFile.readText(Charsets.UTF_8)
            // An empty or whitespace-only file counts as no attempts instead of a parse failure.
            if (raw.isBlank()) emptyList() else auditorJson.decodeFromString(serializer, raw)
        } catch (_: Exception) {
            // The unreadable file is removed so later launches do not fail on it again. Its
            // history is lost.
            bufferFile.delete()
            emptyList()
        }
    }

    private fun persist(attempts: List<VerificationAttempt>) {
        if (!bufferDir.exists()) bufferDir.mkdirs()
        val payload = auditorJson.encodeToString(serializer, attempts)
        tempFile.writeText(payload, Charsets.UTF_8)
        // renameTo reports failure by returning false. The fallback writes bufferFile directly, so
        // that path is not atomic.
        if (!tempFile.renameTo(bufferFile)) {
            // Rename failed; fall back to direct write + delete temp.
            bufferFile.writeText(payload, Charsets.UTF_8)
            tempFile.delete()
        }
    }

    private fun loadCountersFromDisk(): Int {
        if (!countersFile.exists()) return 0
        return try {
            // Non-numeric content reads as 0 rather than failing.
            countersFile.readText(Charsets.UTF_8).trim().toIntOrNull() ?: 0
        } catch (_: Exception) {
            0
        }
    }

    private fun persistCounters(value: Int) {
        if (!bufferDir.exists()) bufferDir.mkdirs()
        try {
            // Written in place without a temp file. Failures are swallowed so a counter write
            // never fails an append.
            countersFile.writeText(value.toString(), Charsets.UTF_8)
        } catch (_: Exception) {
            // Counters are best-effort.
        }
    }

    companion object {
        private const val BUFFER_FILE_NAME = "attempts.json"

        /**
         * Move the files in [legacy] into [target], keeping files that already exist in [target],
         * then delete [legacy].
         */
        fun migrateLegacyBufferDir(legacy: File, target: File) {
            if (!legacy.exists() || !legacy.isDirectory) return
            try {
                if (!target.exists()) target.mkdirs()
                // listFiles returns null on an I/O error, in which case nothing is moved.
                legacy.listFiles()?.forEach { old ->
                    val dest = File(target, old.name)
                    // A file already in target wins, and the legacy copy is discarded.
                    if (!dest.exists()) {
                        old.copyTo(dest, overwrite = false)
                    }
                    // Deleted whether or not it was copied, so legacy never keeps a file that was
                    // skipped.
                    old.delete()
                }
                // Removing a directory only succeeds once it is empty.
                legacy.delete()
            } catch (_: Exception) {
                // Non-fatal; the store still works without migrated history.
            }
        }
    }
}
