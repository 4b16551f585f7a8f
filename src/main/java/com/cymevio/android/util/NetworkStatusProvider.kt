/*
 * Follows the device's default network and publishes its transport label and a local IPv4 address
 * as a StateFlow. Monitoring starts in init. startMonitoring registers one default-network
 * callback under lifecycleLock, and stopMonitoring unregisters it and resets to "Disconnected".
 * Inside the callback, onAvailable records the network and emits, onCapabilitiesChanged re-derives
 * the transport, onLinkPropertiesChanged refreshes only the IP, and onLost resets only when the
 * lost network matches the recorded default. The IP always comes from scanning every interface,
 * not from the callback's network.
 */
package com.cymevio.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.Inet4Address
import java.net.NetworkInterface
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reports the active network transport (Wi-Fi / Cellular / Ethernet) and its local IPv4 address.
 *
 * Uses `registerDefaultNetworkCallback` to follow the device's default network:
 * - `currentDefaultNetwork` tracks the live default network so `onLost` callbacks for any other
 *   network are ignored instead of emitting "Disconnected".
 * - IP address changes on the same network arrive via `onLinkPropertiesChanged` and update the
 *   reported IP.
 */
@Singleton
class NetworkStatusProvider @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "NetworkStatusProvider"
    }

    data class NetworkInfo(val transportType: String, val ipAddress: String?) {
        /**
         * Joins the transport and IP with " / " when an IPv4 address was found; otherwise it gives
         * the transport alone, such as "Cellular".
         */
        val displayString: String get() =
            if (ipAddress != null) "$transportType / $ipAddress" else transportType
    }

    /**
     * Kept so stopMonitoring unregisters through the same manager. It stays null until a start
     * gets the service.
     */
    private var connectivityManager: ConnectivityManager? = null
    /**
     * A non-null value means a callback is registered, and startMonitoring treats that as already
     * running.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Serialises start/stop of monitoring.
    private val lifecycleLock = Any()

    private val _networkInfo = MutableStateFlow(NetworkInfo("Disconnected", null))
    val networkInfo: StateFlow<NetworkInfo> = _networkInfo.asStateFlow()

    /**
     * Network handle for the current default network.
     * Updated on every onAvailable. onLost events for any other network are ignored.
     */
    @Volatile private var currentDefaultNetwork: Network? = null

    init {
        // Calling startMonitoring again after construction returns at once while the callback is
        // still registered.
        startMonitoring()
    }

    fun startMonitoring() {
        synchronized(lifecycleLock) {
            if (networkCallback != null) return
            // If the service is unavailable, nothing is registered and the state stays
            // "Disconnected".
            val cm = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager) ?: return
            connectivityManager = cm
            val callback = object : ConnectivityManager.NetworkCallback() {

                override fun onAvailable(network: Network) {
                    val prev = currentDefaultNetwork
                    currentDefaultNetwork = network
                    Log.i(TAG, "onAvailable network=$network previous=$prev")
                    // A null capabilities result is labelled "Connected" by emitFor.
                    emitFor(cm.getNetworkCapabilities(network))
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    emitFor(caps)
                }

                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                    // IP address changed on the same network — update display IP
                    val current = _networkInfo.value
                    val newIp = getLocalIpAddress()
                    // While "Disconnected" is shown, IP changes are dropped, so a link-properties
                    // update never turns the state back into a connected one.
                    if (current.transportType != "Disconnected" && current.ipAddress != newIp) {
                        Log.i(TAG, "onLinkPropertiesChanged transport=${current.transportType} ip=${current.ipAddress}→$newIp")
                        _networkInfo.value = current.copy(ipAddress = newIp)
                    }
                }

                override fun onLost(network: Network) {
                    // Only the recorded default can reset the state. A lost network that was
                    // already replaced by a newer onAvailable is ignored.
                    if (currentDefaultNetwork == network) {
                        currentDefaultNetwork = null
                        Log.i(TAG, "onLost network=$network — current default lost, emitting Disconnected")
                        _networkInfo.value = NetworkInfo("Disconnected", null)
                    } else {
                        Log.i(TAG, "onLost network=$network — not current default (current=$currentDefaultNetwork), ignoring")
                    }
                }

                private fun emitFor(caps: NetworkCapabilities?) {
                    // The checks run in order. A network with both Wi-Fi and cellular transports
                    // reports "Wi-Fi", and any other transport falls to "Connected".
                    val transport = when {
                        caps == null -> "Connected"
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                        else -> "Connected"
                    }
                    val info = NetworkInfo(transport, getLocalIpAddress())
                    // Equal info is neither logged nor re-emitted.
                    if (_networkInfo.value != info) {
                        Log.i(TAG, "emit transport=$transport ip=${info.ipAddress ?: "?"} (prev=${_networkInfo.value.transportType})")
                        _networkInfo.value = info
                    }
                }
            }
            cm.registerDefaultNetworkCallback(callback)
            // Set only after registration succeeds, so a throwing register leaves monitoring
            // restartable.
            networkCallback = callback
            // _networkInfo starts as Disconnected and changes on the first onAvailable.
        }
    }

    fun stopMonitoring() {
        synchronized(lifecycleLock) {
            // If monitoring never started, this does nothing.
            val cm = connectivityManager ?: return
            val cb = networkCallback ?: return
            // The exception for a callback that is not registered is swallowed so that the state
            // reset below still runs.
            try { cm.unregisterNetworkCallback(cb) } catch (_: IllegalArgumentException) { }
            networkCallback = null
            currentDefaultNetwork = null
            _networkInfo.value = NetworkInfo("Disconnected", null)
        }
    }

    /**
     * Returns the host address of the first non-loopback IPv4 found in interface enumeration
     * order. Returns null when none is found or enumeration throws.
     */
    private fun getLocalIpAddress(): String? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (intf in interfaces) {
                for (addr in intf.inetAddresses) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (_: Exception) {}
        return null
    }
}
