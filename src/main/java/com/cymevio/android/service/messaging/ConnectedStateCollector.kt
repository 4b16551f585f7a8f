/*
 * Converts each upstream value, cast to NetworkStatusProvider.NetworkInfo, into a Boolean for the
 * wrapped collector: true unless its transport type is "Disconnected".
 */
package com.cymevio.android.service.messaging

import com.cymevio.android.util.NetworkStatusProvider

private class ConnectedStateCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<T> {

    override suspend fun emit(value: T) {
        val info = value as NetworkStatusProvider.NetworkInfo
        collector.emit(info.transportType != "Disconnected")
    }

}
