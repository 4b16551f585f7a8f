package com.cymevio.android.domain.repository

/**
 * Domain-layer seam for clearing a single identity-rotation toast
 * dedup entry.
 *
 * PII: `dedupKey` is a peer `userHash` — never log it.
 */
interface IdentityRotationDedupCleaner {

    /**
     * Clear the dedup entry for [dedupKey] so its toast can show again.
     *
     * @param dedupKey the peer `userHash`. Private — never log.
     */
    suspend fun clearDedup(dedupKey: String)
}
