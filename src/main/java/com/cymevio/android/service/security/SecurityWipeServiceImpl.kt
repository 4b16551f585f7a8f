package com.cymevio.android.service.security

import android.content.Context
import android.os.Process
import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.repository.DatabaseWiper
import com.cymevio.android.domain.repository.FileStagingStorage
import com.cymevio.android.domain.repository.KeystoreWiper
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Implementation of [SecurityWipeService] that orchestrates memory clearing, blob and database wiping,
 * preference resets, keystore cleanup, cache removal, and notification of [WipeLifecycleListener] instances
 * across the application.
 *
 * This implementation supports asynchronous execution, handles critical errors during the wipe,
 * and provides secure deletion of cached files. It also optionally kills the application process
 * as an assurance that memory is forcibly cleared. A wipe marker is maintained to detect (and allow recovery from)
 * incomplete wipes caused by process death or system shutdowns.
 *
 * @param context Application context used to access file system directories.
 * @param databaseWiper Service used to wipe the local database.
 * @param userPreferencesRepository Repository used to reset user-specific preferences.
 * @param keystoreWiper Service that deletes Android Keystore keys.
 * @param wipeLifecycleListeners Set of listeners notified before/after wipe operations.
 * @param fileStagingStorage Service for deleting all file staging binary data.
 */
@Singleton
class SecurityWipeServiceImpl
    /**
     * A single instance keeps one in-progress flag for every caller.
     */
    @Inject
    constructor(
        @param:ApplicationContext private val context: Context,
        private val databaseWiper: DatabaseWiper,
        private val userPreferencesRepository: UserPreferencesRepository,
        private val keystoreWiper: KeystoreWiper,
        private val wipeLifecycleListeners: Set<@JvmSuppressWildcards WipeLifecycleListener>,
        private val fileStagingStorage: FileStagingStorage,
    ) : SecurityWipeService {
        /**
         * Tracks whether a wipe maintenance operation is currently in progress.
         *
         * This state helps prevent concurrent or duplicate wipe operations.
         * The value is read-only via [isWipeInProgress].
         */
        private val wipeInProgress = AtomicBoolean(false)

        /**
         * File used to track an in-progress security wipe operation.
         *
         * When a wipe starts, a marker file is written to [Context.getNoBackupFilesDir].
         * If the process is killed mid-wipe (crash, force-stop, OOM), the marker remains.
         * On next startup, [isWipeIncomplete] returns `true` so the app can recover.
         */
        private val wipeMarkerFile: File
            get() = File(context.noBackupFilesDir, WIPE_MARKER_FILENAME)

        /**
         * Orchestrates the full wipe workflow.
         *
         * Executes the following steps (with per-step errors logged):
         * 1. Drop the local database
         * 2. Clear user preferences
         * 3. Delete Keystore keys
         * 4. Remove cached data
         * 5. Notify lifecycle listeners
         * 6. Optionally terminate the process
         *
         * @param killProcess Whether to kill the process immediately after wipe.
         */
        override suspend fun performSecurityWipe(killProcess: Boolean) {
            // Only one wipe runs at a time. A call made while a wipe is active returns at once
            // without waiting for it to finish, so callers should check isWipeInProgress() rather
            // than assume the wipe is done.
            if (!wipeInProgress.compareAndSet(false, true)) {
                return
            }

            // Separates cancellation from normal completion, because every step swallows its own
            // non-cancellation errors and would otherwise reach the completion path.
            var cancelled = false
            try {
                withContext(Dispatchers.IO) {
                    // Create marker so incomplete wipe is detectable on next startup
                    createWipeMarker()

                    // Notify listeners so they can release resources
                    for (listener in wipeLifecycleListeners) {
                        // A failing listener is logged and skipped so the others and the wipe
                        // steps still run. Cancellation is rethrown so a cancelled wipe stops
                        // here.
                        try {
                            listener.onWipeStarting()
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Log.e(TAG, "WipeLifecycleListener.onWipeStarting() failed", e)
                        }
                    }

                    // Each step catches its own non-cancellation errors, so a failure in one never
                    // stops the later ones.
                    wipeDatabase()
                    wipePreferences()
                    wipeKeystore()
                    wipeCachedFiles()
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                cancelled = true
                throw e
            } finally {
                // withContext in a cancelled coroutine would throw straight away, so the cancelled
                // branch does only non-suspending work.
                if (cancelled) {
                    // A cancelled wipe only releases the flag; the marker stays so it is seen as incomplete
                    wipeInProgress.set(false)
                } else {
                    withContext(NonCancellable + Dispatchers.IO) {
                        // Notify listeners wipe is done so they release their resources
                        for (listener in wipeLifecycleListeners) {
                            try {
                                listener.onWipeCompleted()
                            } catch (e: Exception) {
                                Log.e(TAG, "WipeLifecycleListener.onWipeCompleted() failed", e)
                            }
                        }

                        // Wipe completed — remove the marker
                        removeWipeMarker()
                    }

                    // After killProcess the flag is never reset and nothing below runs; the
                    // process ends with the flag still set.
                    if (killProcess) {
                        Process.killProcess(Process.myPid())
                    } else {
                        // Only a hint to the runtime; nothing is guaranteed to be collected before
                        // the flag is released.
                        System.gc()
                        wipeInProgress.set(false)
                    }
                }
            }
        }

        /**
         * Wipes the local database.
         *
         * Executes the destructive purge via the injected [DatabaseWiper].
         * Runs on the IO dispatcher and swallows non-cancellation errors with logging.
         */
        override suspend fun wipeDatabase() {
            // Each step can also be called on its own and switches to the IO dispatcher itself.
            withContext(Dispatchers.IO) {
                try {
                    databaseWiper.secureWipe()
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to wipe database", e)
                }
            }
        }

        /**
         * Removes all user preferences from disk.
         *
         * Delegates to [UserPreferencesRepository.clearAll].
         * Used to reset application-level settings and cached fields.
         */
        override suspend fun wipePreferences() {
            withContext(Dispatchers.IO) {
                try {
                    userPreferencesRepository.clearAll()
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to wipe preferences", e)
                }
            }
        }

        /**
         * Deletes all Android Keystore keys created by the application.
         *
         * Uses [KeystoreWiper.deleteAllKeys] to remove the application's key aliases.
         */
        override suspend fun wipeKeystore() {
            withContext(Dispatchers.IO) {
                try {
                    keystoreWiper.deleteAllKeys()
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to wipe keystore", e)
                }
            }
        }

        /**
         * Clears file staging data and all files from the internal and external storage directories.
         *
         * Files smaller than [MAX_OVERWRITE_SIZE] are overwritten once with zeros before deletion.
         * This provides partial protection against simple file recovery attempts on storage media.
         *
         * Errors are caught and logged but do not interrupt the overall wipe sequence.
         */
        override suspend fun wipeCachedFiles() {
            withContext(Dispatchers.IO) {
                try {
                    // 1. Clear file staging data
                    try {
                        // A staging failure is only a warning. The directories below are still
                        // cleared.
                        fileStagingStorage.deleteAllFileStagingData()
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to delete file staging data: ${e.message}")
                    }

                    // 2. Clear Cache Directory (temporary files)
                    clearDirectory(context.cacheDir)

                    // 3. Clear External Cache Directory (if available)
                    context.externalCacheDir?.let { clearDirectory(it) }

                    // 4. Clear Files Directory (persistent data)
                    // Note: This might delete user preferences/state if they are stored via file system.
                    clearDirectory(context.filesDir)

                    // 5. Clear No-Backup Files Directory (persistent but no-backup data)
                    context.noBackupFilesDir?.let { clearDirectory(it) }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to wipe cached files", e)
                }
            }
        }

        /**
         * @return `true` if wipe-related maintenance is currently in progress.
         */
        override val isWipeInProgress: Boolean get() = wipeInProgress.get()

        // True when a wipe started but never reached removeWipeMarker(), through cancellation or
        // process death. If the marker could not be written, this stays false.
        override val isWipeIncomplete: Boolean get() = wipeMarkerFile.exists()

        private fun createWipeMarker() {
            try {
                // Creates noBackupFilesDir if it is missing so the marker can be written.
                wipeMarkerFile.parentFile?.mkdirs()
                // Only the file's existence is checked; one byte is enough.
                wipeMarkerFile.writeBytes(byteArrayOf(0x01))
            } catch (e: Exception) {
                Log.w(TAG, "Failed to create wipe marker: ${e.message}")
            }
        }

        private fun removeWipeMarker() {
            try {
                wipeMarkerFile.delete()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to remove wipe marker: ${e.message}")
            }
        }

        /**
         * Recursively iterates through the contents of [directory] and securely deletes each file.
         *
         * @param directory The target directory to clear.
         */
        private fun clearDirectory(directory: File) {
            if (!directory.exists() || !directory.isDirectory) return

            // listFiles() returns null on an I/O error, in which case nothing in this directory is
            // cleared.
            directory.listFiles()?.forEach { file ->
                if (file.name == WIPE_MARKER_FILENAME) return@forEach
                if (file.isDirectory) {
                    clearDirectory(file)
                    // File.delete() returns false on a non-empty directory, so a subdirectory that
                    // could not be fully emptied stays.
                    file.delete()
                } else {
                    secureDelete(file)
                }
            }
        }

        /**
         * Overwrites file contents with zero bytes (if smaller than [MAX_OVERWRITE_SIZE]) and then
         * deletes the file from the filesystem.
         *
         * **Limitations:**
         * - Single-pass zero overwrite only. Not cryptographically secure erasure.
         * - Flash storage does not guarantee in-place overwrite at the physical level.
         */
        private fun secureDelete(file: File) {
            try {
                if (file.exists() && file.isFile && file.canWrite()) {
                    val length = file.length()
                    // Empty files and files of 10,485,760 bytes or more skip the overwrite and are
                    // only deleted.
                    if (length in 1..<MAX_OVERWRITE_SIZE) {
                        // RandomAccessFile keeps the file's length, so the original bytes are
                        // overwritten in place with zeros.
                        RandomAccessFile(file, "rw").use { fos ->
                            val buffer = ByteArray(BUFFER_SIZE)
                            var remainingBytes = length
                            while (remainingBytes > 0) {
                                // For a 20,000-byte file the writes are 8192, 8192 and 3616 bytes.
                                val toWrite = minOf(remainingBytes, buffer.size.toLong()).toInt()
                                fos.write(buffer, 0, toWrite)
                                remainingBytes -= toWrite
                            }
                            fos.fd.sync()
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures are logged only in debug builds, and then with just the file name.
                if (BuildConfig.DEBUG) Log.w(TAG, "Secure overwrite failed for ${file.name}: ${e.message}")
            } finally {
                // Runs even when the overwrite was skipped, for example on an unwritable file, or
                // when it failed, so the file is still removed.
                file.delete()
            }
        }

        companion object {
            /** Tag used for application logging. */
            private const val TAG = "SecurityWipeService"

            /** Maximum file size (bytes) overwritten with zeros. Larger files are deleted without overwrite. */
            private const val MAX_OVERWRITE_SIZE = 10 * 1024 * 1024L // 10MB

            /** Buffer size for chunked overwrite writes during secure deletion. */
            private const val BUFFER_SIZE = 8192

            /** Filename of the marker file written at wipe start, released on completion. */
            private const val WIPE_MARKER_FILENAME = ".maintenance_pending"
        }
    }
