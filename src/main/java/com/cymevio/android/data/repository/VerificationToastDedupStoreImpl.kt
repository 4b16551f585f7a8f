package com.cymevio.android.data.repository

import android.content.Context
import android.util.Log

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey

import com.cymevio.android.domain.repository.VerificationToastDedupStore

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.IOException

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Persisted dedup for the "Verification Failure" toast, keyed by code.
 *
 * ### Concurrency
 *
 * [markShownIfAbsent] uses [DataStore.edit], which serializes mutations,
 * so each call computes its membership outcome against a consistent view
 * of the current set.
 *
 * ### Corruption / lost-file handling
 *
 * If the edit throws [CorruptionException] or [IOException], the failure
 * is logged and absorbed. [markShownIfAbsent] then fails open and returns
 * `true` so the toast still surfaces; losing the dedup is acceptable.
 */
@Singleton
class VerificationToastDedupStoreImpl(
    private val dataStore: DataStore<Preferences>,
) : VerificationToastDedupStore {

    private val key = stringSetPreferencesKey("verificationFailureToastShown")

    @Inject
    constructor(
        @ApplicationContext context: Context,
    ) : this(context.toastDedupDataStore)

    override suspend fun markShownIfAbsent(code: String): Boolean {
        // Set inside the edit lambda, since edit returns the stored preferences rather than the
        // lambda's result.
        var wasAbsent = false
        try {
            dataStore.edit { prefs ->
                val current = prefs[key] ?: emptySet()
                // Because edit serializes mutations, only one of several concurrent calls for the
                // same code sees it as absent.
                wasAbsent = code !in current
                if (wasAbsent) {
                    prefs[key] = current + code
                }
            }
            // True only for the call that actually added the code; later calls get false until the
            // code is cleared.
            return wasAbsent
        } catch (e: Exception) {
            // Only storage failures are absorbed; anything else, including coroutine cancellation,
            // propagates.
            if (e !is IOException && e !is CorruptionException) throw e
            Log.w(
                TAG,
                "dedup write failed; failing open to allow toast (${e.javaClass.simpleName})",
            )
            // Fail open: the toast is still shown, but the fact that it
            // was shown is not recorded.
            return true
        }
    }

    override suspend fun clear(code: String) {
        try {
            dataStore.edit { prefs ->
                val current = prefs[key] ?: return@edit
                if (code in current) {
                    prefs[key] = current - code
                }
            }
        } catch (e: Exception) {
            if (e !is IOException && e !is CorruptionException) throw e
            Log.w(TAG, "dedup clear failed (${e.javaClass.simpleName})")
        }
    }

    override suspend fun clearAll() {
        try {
            // Removes the whole set, so every code may surface its toast again.
            dataStore.edit { prefs ->
                prefs.remove(key)
            }
        } catch (e: Exception) {
            if (e !is IOException && e !is CorruptionException) throw e
            Log.w(TAG, "dedup clearAll failed (${e.javaClass.simpleName})")
        }
    }
}
