/*
 * Suspends until the signaling client's connection state emits CONNECTED, then returns that state
 * to the caller.
 */
package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.ConnectionState
import kotlinx.coroutines.flow.first

internal suspend fun MessagingConnectionManager.ensureConnectionSignalingReady(): ConnectionState =
    peerJSClient.connectionState.first { it == ConnectionState.CONNECTED }
