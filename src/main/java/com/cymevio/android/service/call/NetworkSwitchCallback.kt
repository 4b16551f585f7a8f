/*
 * Watches network capability changes and starts an ICE restart when a connected call moves between
 * Wi-Fi and cellular. The shared lastTransport holds 1 for Wi-Fi and 0 for cellular. A previous
 * value of -1 counts as a first observation and triggers nothing. The call manager's
 * lastNetworkSwitchIceRestart timestamp keeps restarts at least five seconds apart.
 */
package com.cymevio.android.service.call

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log

import java.util.concurrent.atomic.AtomicInteger

/**
 * Internal callback implementation for ConnectivityManager.
 */
internal class NetworkSwitchCallback(
    private val lastTransport: AtomicInteger,
    private val callManager: CallManagerImpl
) : ConnectivityManager.NetworkCallback() {

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        val hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Wi-Fi wins when both transports are present. A network with neither leaves the stored
        // transport unchanged.
        val currentTransport = when {
            hasWifi -> 1
            hasCellular -> 0
            else -> return
        }
        // The value is stored before the checks below, so a switch skipped by cool-down or by an
        // unconnected call is not retried on a later callback.
        val previous = lastTransport.getAndSet(currentTransport)
        if (previous == -1 || previous == currentTransport) return

        val nowMs = SystemClock.elapsedRealtime()
        if (nowMs - callManager.lastNetworkSwitchIceRestart < 5000L) return // cool-down
        if (!callManager.stateMachine.isConnected()) return // only proactive restart during active calls

        callManager.lastNetworkSwitchIceRestart = nowMs
        val transportName = if (hasWifi) "WiFi" else "Cellular"
        Log.i("CallManagerImpl",
                "Network switched to $transportName during active call — triggering proactive ICE restart")

        // The timestamp is already updated here, so a missing contact still starts a new cool-down
        // without any restart.
        val contactId = callManager.stateMachine.getCurrentContactId() ?: return
        callManager.iceRestartManager.reset(contactId)
        callManager.stateMachine.processEvent(CallStateMachine.CallEvent.IceRestart)
    }
}
