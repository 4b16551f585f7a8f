package com.cymevio.android.domain.repository

/**
 * Domain-layer seam for the verification-toast dedup store: each key
 * is toasted at most once.
 */
interface VerificationToastDedupStore {
    /**
     * Check-and-mark [code] as shown.
     *
     * @return `true` if the entry was absent and has now been marked
     *   (caller should emit the toast); `false` if already shown
     *   (suppress the duplicate emit).
     */
    suspend fun markShownIfAbsent(code: String): Boolean

    /** Remove [code]'s entry. */
    suspend fun clear(code: String)

    /** Remove all recorded keys. */
    suspend fun clearAll()

    /**
     * This names the whole stored set of shown keys, not a single code. Keep it distinct from
     * IdentityRotationToastDedupStore.DEDUP_KEY.
     */
    companion object {
        /**
         * Storage key for the set of shown verify-toast keys.
         */
        const val DEDUP_KEY = "verificationFailureToastShown"
    }
}
