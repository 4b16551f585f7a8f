/*
 * Suspends the caller until the signaling connection state first equals CONNECTED, and returns
 * that matching value.
 */
package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.ConnectionState
import kotlinx.coroutines.flow.first

internal suspend fun MessagingConnectionManager.handleIncomingOfferSignalingReady(): ConnectionState =
    peerJSClient.connectionState.first { it == ConnectionState.CONNECTED }
