/*
 * Checks SignalingConfig's server of the day against the UTC day of the year. It also checks the
 * order in which servers are tried: a preferred server, then today's, then the rest, twelve in all
 * without repeats.
 */
package com.cymevio.android.domain

import com.cymevio.android.domain.signaling.SignalingConfig
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signalling server choice: the daily rotation and the fallback order. */
@RunWith(RobolectricTestRunner::class)
class SignalingServerRotationTest {

    @Test
    fun dailyServerAndFallbackOrder() {
        // Day 12 of the UTC year gives server1, day 13 server2.
        val index = LocalDate.now(ZoneOffset.UTC).dayOfYear % 12 + 1
        // Day 100, for example, gives 100 % 12 + 1 = 5, so server5.example with serverIndex 5.
        assertEquals("server$index.example", SignalingConfig.currentServer)
        assertEquals(index, SignalingConfig.serverIndex)
        assertEquals("wss://server$index.example/server/peerjs", SignalingConfig.SIGNALING_SERVER_URL)

        // The preferred server is chosen to differ from today's, so the first two candidates are
        // distinct.
        val preferred = if (index == 5) "server6.example" else "server5.example"
        val candidates = SignalingConfig.getServerCandidates(preferred)
        assertEquals(listOf(preferred, SignalingConfig.currentServer), candidates.take(2))
        assertEquals((1..12).map { "server$it.example" }.toSet(), candidates.toSet())
        assertEquals(12, candidates.size)

        val rest = (1..12).map { "server$it.example" } - SignalingConfig.currentServer
        // A preferred name outside the twelve is left out. Today's server leads, then the others
        // follow in numeric order.
        assertEquals(listOf(SignalingConfig.currentServer) + rest, SignalingConfig.getServerCandidates("elsewhere.example"))
        // Null and a blank name give the same list.
        assertEquals(SignalingConfig.getServerCandidates(null), SignalingConfig.getServerCandidates(" "))
    }
}
