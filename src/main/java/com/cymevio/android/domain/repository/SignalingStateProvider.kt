package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.ConnectionState

import kotlinx.coroutines.flow.StateFlow

/**
 * Provides signaling connection state and server details.
 */
interface SignalingStateProvider {
    val connectionState: StateFlow<ConnectionState>
    /**
     * A plain Int, not observable like connectionState.
     */
    val serverIndex: Int
}
