package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.auditor.AuditorDataChannelState

/**
 * Read-only DataChannel-state seam.
 */
interface PeerDataChannelStateProvider {
    /**
     * Returns the aggregated DataChannel state for [contactId].
     */
    fun stateForContact(contactId: String?): AuditorDataChannelState
}
