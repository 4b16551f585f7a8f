package com.cymevio.android.domain.signaling

import java.util.Calendar
import java.util.TimeZone

object SignalingConfig {
    // Call answer timeout
    const val CALL_ANSWER_TIMEOUT_MS = 30_000L // 30 seconds
    
    // Ringing interval
    const val RING_INTERVAL_MS = 3_000L // 3 seconds

    // Signaling timeout for the SDP exchange (30 seconds)
    const val SIGNALING_TIMEOUT_MS = 30_000L

    // PeerJS servers
    // Servers rotate by the UTC day of the year
    private val SERVERS = listOf(
        "server1.example",
        "server2.example",
        "server3.example",
        "server4.example",
        "server5.example",
        "server6.example",
        "server7.example",
        "server8.example",
        "server9.example",
        "server10.example",
        "server11.example",
        "server12.example",
    )

    /**
     * Get the current server based on the day of the year in UTC.
     */
    val currentServer: String
        get() {
            // Read in UTC so devices in every time zone pick the same server on the same day.
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
            // DAY_OF_YEAR runs 1..366, so day 12 gives index 0 (server1) and day 13 gives index 1
            // (server2).
            val index = (dayOfYear.toInt() % SERVERS.size)
            
            val dateStr = String.format("%04d%02d%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            
            return SERVERS[index]
        }

    /**
     * Same as [currentServer]
     */
    val DEFAULT_SERVER_HOST: String
        get() = currentServer

    /**
     * Get fallback candidates for server discovery.
     * Returns candidates in order: preferred host, current daily, then rest.
     */
    fun getServerCandidates(preferredHost: String? = null): List<String> {
        val candidates = mutableListOf<String>()
        
        // A blank preferred host, or one not in SERVERS, is dropped rather than tried.
        if (preferredHost != null && preferredHost.isNotBlank() && SERVERS.contains(preferredHost)) {
            candidates.add(preferredHost)
        }
        
        // Read once so a UTC midnight rollover cannot add two different daily servers.
        val current = currentServer
        if (!candidates.contains(current)) {
            candidates.add(current)
        }
        
        // Remaining servers follow in list order, so the result holds each of the 12 exactly once.
        for (s in SERVERS) {
            if (!candidates.contains(s)) {
                candidates.add(s)
            }
        }
        
        return candidates
    }

    /**
     * Build WebSocket URL from server host
     */
    fun getSignalingServerUrl(host: String): String {
        return "wss://$host/server/peerjs"
    }

    /**
     * Signaling server URL (for current active server)
     */
    val SIGNALING_SERVER_URL: String
        get() = getSignalingServerUrl(DEFAULT_SERVER_HOST)
        
    /**
     * Get current server index (1-based)
     */
    val serverIndex: Int
        get() {
            // Same index as currentServer plus one, so day 13 gives 2.
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            return (calendar.get(Calendar.DAY_OF_YEAR) % SERVERS.size) + 1
        }
}
