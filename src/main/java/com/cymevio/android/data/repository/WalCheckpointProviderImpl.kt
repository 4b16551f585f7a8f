package com.cymevio.android.data.repository

import android.util.Log

import com.cymevio.android.data.local.database.PRVCDatabase
import com.cymevio.android.domain.repository.WalCheckpointProvider

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Concrete [WalCheckpointProvider] that issues `PRAGMA
 * wal_checkpoint(TRUNCATE)` against Room's writable `SupportSQLiteDatabase`.
 *
 * Any exception is logged at WARN and absorbed.
 */
@Singleton
class WalCheckpointProviderImpl @Inject constructor(
    private val database: PRVCDatabase,
) : WalCheckpointProvider {

    override fun walCheckpoint() {
        try {
            database.openHelper.writableDatabase
                .query("PRAGMA wal_checkpoint(TRUNCATE)")
                .close()
        } catch (e: Exception) {
            Log.w(TAG, "WAL checkpoint failed", e)
        }
    }

    companion object {
        /**
         * Shadows the package-level TAG from the dedup store.
         */
        private const val TAG = "WalCheckpoint"
    }
}
