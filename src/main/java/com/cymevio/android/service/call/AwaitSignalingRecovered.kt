package com.cymevio.android.service.call

import com.cymevio.android.domain.model.ConnectionState

import kotlinx.coroutines.flow.first

/**
 * Suspends until the signaling-layer [ConnectionState] flips to
 * [ConnectionState.CONNECTED] and returns that state. Has no timeout
 * of its own.
 */
internal suspend fun CallManagerImpl.awaitSignalingRecovered(): ConnectionState =
    peerJSClient.connectionState.first { isConnectedState(it) }
