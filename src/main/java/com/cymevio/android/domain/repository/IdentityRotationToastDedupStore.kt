package com.cymevio.android.domain.repository

/**
 * Domain-layer seam for the identity-rotation toast dedup store.
 * Mirrors [VerificationToastDedupStore]. PII: `dedupKey` is a peer
 * `userHash` — never log it.
 */
interface IdentityRotationToastDedupStore {

    /**
     * Check-and-mark [dedupKey] as shown.
     *
     * @param dedupKey the peer `userHash` — private, never log.
     * @return `true` if the entry was absent and has now been marked
     *         (caller should emit the toast); `false` if already
     *         shown (suppress the duplicate).
     */
    suspend fun markShownIfAbsent(dedupKey: String): Boolean

    /** Remove [dedupKey]'s entry so its toast can show again. */
    suspend fun clear(dedupKey: String)

    /** Remove all recorded entries. */
    suspend fun clearAll()

    /**
     * This names the whole stored set of peer hashes, not a single entry. Keep it distinct from
     * VerificationToastDedupStore.DEDUP_KEY.
     */
    companion object {
        /** Storage key for the set of shown peer hashes. */
        const val DEDUP_KEY = "identityRotationToastShown"
    }
}
