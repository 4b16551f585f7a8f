/*
 * Keeps the set of identity rotation toast keys already shown, stored as one string set under a
 * single Preferences key. markShownIfAbsent adds a key and reports whether this call added it,
 * clear removes one key, and clearAll drops the whole set; each of these runs as one DataStore
 * edit.
 */
package com.cymevio.android.data.repository

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.cymevio.android.domain.repository.IdentityRotationToastDedupStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * DataStore-backed dedup of identity rotation toast keys. Atomic mark-if-absent via [edit] so
 * concurrent callers see a single winner. Any IO/corruption failure fails open (returns true) and
 * logs non-sensitively.
 *
 * Any legacy SharedPreferences named `identity_rotation_toast_dedup` are migrated into this
 * DataStore on first access.
 */
@Singleton
class IdentityRotationToastDedupStoreImpl(
    private val dataStore: DataStore<Preferences>,
) : IdentityRotationToastDedupStore {

    /**
     * Hilt uses this constructor and passes the application Context's
     * identityRotationDedupDataStore; the primary constructor takes any DataStore<Preferences>.
     */
    @Inject
    constructor(@ApplicationContext context: Context) : this(context.identityRotationDedupDataStore)

    private val key = stringSetPreferencesKey("identityRotationToastShown")

    override suspend fun markShownIfAbsent(dedupKey: String): Boolean {
        // Set inside the edit transform; it stays false when the key was already present.
        var wasAbsent = false
        try {
            dataStore.edit { prefs ->
                val current = prefs[key] ?: emptySet()
                // Example: with {a} stored, key b returns true and stores {a, b}; key a returns
                // false and changes nothing.
                wasAbsent = dedupKey !in current
                if (wasAbsent) {
                    prefs[key] = current + dedupKey
                }
            }
        } catch (e: IOException) {
            Log.w("IdRotationDedupStore", "dedup write failed; failing open to allow toast (${e.javaClass.simpleName})")
            // Returning true on failure means the toast may show again for a key that is already
            // marked.
            return true
        } catch (e: androidx.datastore.core.CorruptionException) {
            Log.w("IdRotationDedupStore", "dedup write failed; failing open to allow toast (${e.javaClass.simpleName})")
            return true
        }
        return wasAbsent
    }

    override suspend fun clear(dedupKey: String) {
        try {
            // If no set is stored yet, the transform returns early and writes nothing.
            dataStore.edit { prefs ->
                val current = prefs[key] ?: return@edit
                if (dedupKey in current) {
                    prefs[key] = current - dedupKey
                }
            }
        } catch (e: IOException) {
            // Failures are only logged, so the key can stay marked and later marks for it return
            // false.
            Log.w("IdRotationDedupStore", "dedup clear failed (${e.javaClass.simpleName})")
        } catch (e: androidx.datastore.core.CorruptionException) {
            Log.w("IdRotationDedupStore", "dedup clear failed (${e.javaClass.simpleName})")
        }
    }

    override suspend fun clearAll() {
        try {
            dataStore.edit { prefs ->
                prefs.remove(key)
            }
        } catch (e: IOException) {
            Log.w("IdRotationDedupStore", "dedup clearAll failed (${e.javaClass.simpleName})")
        } catch (e: androidx.datastore.core.CorruptionException) {
            Log.w("IdRotationDedupStore", "dedup clearAll failed (${e.javaClass.simpleName})")
        }
    }
}
