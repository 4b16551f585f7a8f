package com.cymevio.android.domain.repository

/**
 * Triggers a refresh only. No statuses are returned from this call.
 */
interface PeerPresenceRepository {
    /** Refreshes peer statuses for all registered contacts. */
    suspend fun refreshContactStatuses()
}
