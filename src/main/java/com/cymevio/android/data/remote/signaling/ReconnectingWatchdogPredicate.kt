package com.cymevio.android.data.remote.signaling

import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.util.NetworkStatusProvider

/**
 * Watchdog predicate: true while the signaling socket is RECONNECTING and a network
 * transport is available.
 */
internal class ReconnectingWatchdogPredicate : ((ConnectionState, NetworkStatusProvider.NetworkInfo) -> Boolean) {
    /**
     * Uses the same "Disconnected" string test as network observation, so any other transport
     * value counts as available.
     */
    override operator fun invoke(state: ConnectionState, info: NetworkStatusProvider.NetworkInfo): Boolean =
        state == ConnectionState.RECONNECTING && info.transportType != "Disconnected"
}
