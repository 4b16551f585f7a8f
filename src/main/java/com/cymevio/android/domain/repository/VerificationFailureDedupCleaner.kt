package com.cymevio.android.domain.repository

/**
 * Domain-layer seam for clearing verification-failure dedup entries.
 */
interface VerificationFailureDedupCleaner {
    /** Clear the dedup entries for [code]. */
    suspend fun clearForCode(code: String?)
}
