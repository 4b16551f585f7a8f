package com.cymevio.android.data.repository

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.data.local.database.PRVCDatabase
import com.cymevio.android.domain.repository.DatabaseWiper
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wipes all database tables.
 *
 * **Primary:** PRAGMA secure_delete = ON, then clearAllTables(), then VACUUM.
 * The PRAGMA zeros freed pages in the main DB file; VACUUM reclaims the space
 * and truncates the file. If any step fails we fall back to clearAllTables()
 * (DELETE-only, DB file may remain).
 *
 * **Fallback:** PRVCDatabase.clearAllTables() (Room DELETE on every table).
 */
@Singleton
class DatabaseWiperImpl @Inject constructor(
    private val database: PRVCDatabase,
) : DatabaseWiper {

    /**
     * This is a plain DELETE only, so freed pages are not zeroed and the file is not shrunk.
     */
    override suspend fun clearAllTablesInTransaction() = withContext(Dispatchers.IO) {
        database.runInTransaction {
            database.clearAllTables()
        }
    }

    override suspend fun secureWipe() {
        withContext(Dispatchers.IO) {
            try {
                // 1. Enable secure_delete so DELETEs zero freed pages.
                @Suppress("DEPRECATION")
                database.openHelper.writableDatabase.query("PRAGMA secure_delete = ON").close()
                // 2. DELETE rows in all tables (Room runs DELETE on each table).
                database.runInTransaction {
                    database.clearAllTables()
                }
                // 3. VACUUM reclaims freed pages and truncates the main DB file. After clearAllTables()
                // the DB is effectively empty, so VACUUM is cheap. If execSQL is rejected, retry through query().
                try {
                    // VACUUM runs after runInTransaction returns because SQLite rejects VACUUM
                    // inside an open transaction.
                    database.openHelper.writableDatabase.execSQL("VACUUM")
                } catch (e: Exception) {
                    // This runs the same statement through query(), and its cursor is closed
                    // straight away.
                    @Suppress("DEPRECATION")
                    database.openHelper.writableDatabase.query("VACUUM").close()
                }
            } catch (e: CancellationException) {
                // Rethrow cancellation so the generic Exception catch below does not swallow it.
                throw e
            } catch (e: Exception) {
                // Release builds log only the message, leaving out the exception and its stack
                // trace.
                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "Secure wipe failed, falling back to clearAllTables", e)
                } else {
                    Log.e(TAG, "Secure wipe failed, falling back to clearAllTables")
                }
                // Fallback failures are logged and rethrown, so the caller learns when nothing
                // was cleared.
                try {
                    database.runInTransaction {
                        database.clearAllTables()
                    }
                } catch (ce: CancellationException) {
                    throw ce
                } catch (fe: Exception) {
                    if (BuildConfig.DEBUG) {
                        Log.e(TAG, "Fallback clearAllTables also failed", fe)
                    } else {
                        Log.e(TAG, "Fallback clearAllTables also failed")
                    }
                    throw fe
                }
            }
        }
    }

    companion object {
        private const val TAG = "DatabaseWiper"
    }
}
