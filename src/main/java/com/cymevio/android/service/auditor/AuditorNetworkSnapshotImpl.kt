/*
 * Maps the latest network info from NetworkStatusProvider to a coarse AuditorNetworkState, based
 * on its transport label.
 */
package com.cymevio.android.service.auditor

import com.cymevio.android.domain.model.auditor.AuditorNetworkState
import com.cymevio.android.util.NetworkStatusProvider
import javax.inject.Inject
import javax.inject.Singleton

/** Reusa [NetworkStatusProvider] para derivar un [AuditorNetworkState] coarse. */
@Singleton
class AuditorNetworkSnapshotImpl @Inject constructor(
    private val networkStatusProvider: NetworkStatusProvider,
) : AuditorNetworkSnapshot {

    override fun current(): AuditorNetworkState {
        val info = networkStatusProvider.networkInfo.value
        // Labels must match exactly, including case. Any other transport label becomes UNKNOWN.
        return when (info.transportType) {
            "Wi-Fi" -> AuditorNetworkState.WIFI
            "Cellular" -> AuditorNetworkState.CELLULAR
            "Disconnected" -> AuditorNetworkState.OFFLINE
            else -> AuditorNetworkState.UNKNOWN
        }
    }
}
