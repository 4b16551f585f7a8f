package com.cymevio.android.service.webrtc

import android.content.Context
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.DataChannel

/**
 * Placing a call, WebRTC part: caller and callee clients connect in one process and the data
 * channel carries a message.
 */
@RunWith(RobolectricTestRunner::class)
class PlaceCallConnectionTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun offerAnswerAndCandidatesOpenTheDataChannel() = runBlocking {
        // Callbacks run on webrtc threads: an exception there would crash the app on a device.
        val callbackErrors = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> callbackErrors.add(e) }
        // One factory provider, as the app's singleton; one client per side of the call.
        val provider = PeerConnectionFactoryProvider(context)
        val caller = WebRTCClientImpl(provider)
        val callee = WebRTCClientImpl(provider)
        // Candidates go each way as soon as they are gathered (the flows do not replay).
        val relays = listOf(caller to callee, callee to caller).map { (from, to) ->
            launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
                from.localIceCandidates.collect { to.addIceCandidate(it) }
            }
        }
        try {
            caller.initialize(context, hasVideo = false)
            callee.initialize(context, isAnswerer = true)

            val offer = caller.createOffer()
            val answer = callee.createAnswer(offer)
            caller.setRemoteDescription(answer)

            withTimeout(TIMEOUT_MS) {
                caller.dataChannelState.first { it == DataChannel.State.OPEN }
                callee.dataChannelState.first { it == DataChannel.State.OPEN }
                caller.connectionState.first { it == RTCConnectionState.CONNECTED }
            }
            val atCallee = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { callee.dataChannelMessages.first() }
            val atCaller = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { caller.dataChannelMessages.first() }
            caller.sendDataChannelMessage("""{"type":"ping","seq":1}""")
            callee.sendDataChannelMessage("""{"type":"pong","seq":1}""")
            withTimeout(TIMEOUT_MS) {
                assertEquals("""{"type":"ping","seq":1}""", atCallee.await())
                assertEquals("""{"type":"pong","seq":1}""", atCaller.await())
            }
        } finally {
            relays.forEach { it.cancel() }
            caller.close()
            callee.close()
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
        assertEquals(RTCConnectionState.CLOSED, caller.connectionState.value)
        assertEquals(emptyList<Throwable>(), callbackErrors)
    }

    private companion object {
        const val TIMEOUT_MS = 20_000L
    }
}
