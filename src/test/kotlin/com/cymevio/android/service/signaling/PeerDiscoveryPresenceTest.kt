/*
 * Builds one device's discovery and presence stack over two signalling peers that share a single
 * OkHttp client, then lets both peers connect to the server before a discovery round is run. The
 * shared client's interceptor can make the server's peer list fail while it is read, which the
 * second test switches on between two rounds. Discovery reads presence only through a lambda, so
 * presence is built after it and must be in place before any round runs. Callbacks that should
 * never fire here throw, so reaching data channels or handshakes fails the test.
 */
package com.cymevio.android.service.signaling

import android.content.Context
import com.cymevio.android.data.DataTestRig
import com.cymevio.android.data.remote.signaling.PeerIdGeneratorImpl
import com.cymevio.android.di.AuditorModule_Companion_ProvideAuditorClockFactory
import com.cymevio.android.di.AuditorModule_Companion_ProvideAuditorLogStoreFactory
import com.cymevio.android.di.NetworkModule
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.service.auditor.AndroidDeviceRuntimeStateProvider
import com.cymevio.android.service.auditor.AuditorNetworkSnapshotImpl
import com.cymevio.android.service.auditor.PeerJSSignalingServerProvider
import com.cymevio.android.service.auditor.VerificationAuditor
import com.cymevio.android.service.encryption.EncryptionServiceImpl
import com.cymevio.android.service.messaging.RelayKeyExchangeService
import com.cymevio.android.util.InstanceCode
import com.cymevio.android.util.NetworkStatusProvider
import com.cymevio.android.util.SecureRandomJitterClock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.IOException
import kotlinx.coroutines.withTimeout
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.Source
import okio.Timeout
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Peer discovery and presence against the PeerJS stand-in: with this device and a contact's device
 * registered on the day's server, PeerDiscoveryService (wired as the Dagger component wires it, on
 * the real contact store) finds the contact in the server's peer list, marks it connected and
 * stores its instance and key, and PeerPresenceManager shows it online; a contact whose device is
 * not on the server stays offline, and this device does not discover itself.
 */
@RunWith(RobolectricTestRunner::class)
class PeerDiscoveryPresenceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /** When set, the peer list's body breaks off as it is read, as when the connection drops. */
    @Volatile private var peerListBreaksOff = false
    /**
     * Every request from both peers and from discovery goes through this client, but only
     * responses whose path ends in /peers are changed, and only while peerListBreaksOff is set.
     */
    private val okHttpClient = NetworkModule.provideOkHttpClient(NetworkModule.provideLoggingInterceptor()).newBuilder()
        .addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            if (!peerListBreaksOff || !chain.request().url.encodedPath.endsWith("/peers")) return@addInterceptor response
            // The real body is closed before it is replaced, since an OkHttp response body left
            // unclosed holds on to its connection.
            response.body?.close()
            val broken = object : Source {
                // Each read throws, so the first read of the body raises an IOException, as a
                // connection dropped mid-transfer would.
                override fun read(sink: Buffer, byteCount: Long): Long = throw IOException("connection reset")
                override fun timeout() = Timeout.NONE
                override fun close() {}
            }
            // Status and headers of the real response are kept and only the body is swapped, so
            // the request succeeds and the failure comes while the list is read.
            response.newBuilder().body(broken.buffer().asResponseBody()).build()
        }.build()
    private val rig = DataTestRig()
    private val self = SignalingPeer(context, okHttpClient)
    private val friend = SignalingPeer(context, okHttpClient)
    private val peerIds = PeerIdGeneratorImpl(context, self.keys)
    /**
     * lateinit because discovery and presence need each other: discovery gets presence through the
     * lambda { presence }, read only when invoked, while presence takes discovery directly.
     */
    private lateinit var presence: PeerPresenceManager
    /**
     * Each lambda that calls error(...) fails the test if discovery reaches data channels or
     * handshakes; only the server's peer list is exercised here.
     */
    private val discovery = PeerDiscoveryService(
        peerIds, rig.contacts, self.user, okHttpClient, NetworkHealthMonitor(), IdleCodeRotation(),
        RelayKeyExchangeService(
            EncryptionServiceImpl(), rig.contacts, rig.preferences, self.user,
            { error("no data channels in this test") }, self.keys, rig.verification
        ),
        { error("no data channels in this test") }, rig.verification, { presence }, SecureRandomJitterClock(),
        { error("no handshakes in this test") }, { error("no handshakes in this test") },
        VerificationAuditor(
            AuditorModule_Companion_ProvideAuditorLogStoreFactory.provideAuditorLogStore(context),
            AuditorModule_Companion_ProvideAuditorClockFactory.provideAuditorClock(),
            AuditorNetworkSnapshotImpl(NetworkStatusProvider(context)),
            PeerJSSignalingServerProvider(self.client),
            { error("no data channels in this test") },
            AndroidDeviceRuntimeStateProvider(context),
        ),
    )

    init {
        // A call to the { presence } lambda before this assignment would throw
        // UninitializedPropertyAccessException.
        presence = PeerPresenceManager(self.client, peerIds, rig.contacts, discovery)
    }

    /**
     * JUnit runs this after each test even when it fails, so open connections and the rig's stores
     * do not carry over into the next test.
     */
    @After
    fun tearDown() = runBlocking {
        presence.stop()
        self.close()
        friend.close()
        rig.close()
    }

    @Test
    fun contactOnTheServerIsFoundAndOnlineAndOneNotThereIsOffline() = runBlocking {
        val friendUser = friend.user.getCurrentUser()
        val awayCode = InstanceCode.generate()
        // The friend contact carries the friend user's code and hash, so the lookups below by
        // userHash find it.
        rig.contacts.addContact(Contact("friend", "Friend", friendUser.userCode, friendUser.userHash))
        // A freshly generated code and its hash, with no device registered under them, so nothing
        // on the server can match this contact.
        rig.contacts.addContact(Contact("away", "Away", awayCode, InstanceCode.generateHash(awayCode)))

        // As AppLifecycleObserver starts it: presence, the connection, then a discovery round once connected.
        presence.start()
        listOf(self, friend).forEach { it.manager.connect() }
        // Both peers must reach CONNECTED before the round, so both are registered when the peer
        // list is fetched; each wait is capped at 20 seconds.
        listOf(self, friend).forEach { peer ->
            withTimeout(20_000) { peer.manager.connectionState.first { it == ConnectionState.CONNECTED } }
        }
        discovery.discoverNow()
        // Run after the round, so presence can work from the peers discovery has just found.
        presence.refreshContactStatuses()

        val found = discovery.getDiscoveredPeerInternal(friendUser.userHash)
        // The discovered peer id must be the one the friend's own manager holds on the server.
        assertEquals(friend.manager.currentPeerId, found?.peerId)
        val stored = rig.contacts.getContact("friend")!!
        assertTrue(stored.connected)
        // The round writes the found instance name and public key into the stored contact.
        assertEquals(found!!.instanceName, stored.instanceName)
        assertEquals(found.publicKey, stored.publicKey)
        assertEquals(found.peerId, presence.getOnlinePeer(friendUser.userHash)?.peerId)

        val away = rig.contacts.getContact("away")!!
        assertNull(discovery.getDiscoveredPeerInternal(away.nameHash!!))
        assertFalse(away.connected)
        assertNull(presence.getOnlinePeer(away.nameHash!!))

        assertNotNull(self.manager.currentPeerId)
        // This device has a peer id on the server and so is in the list, yet nothing is discovered
        // under its own hash.
        assertNull("not its own contact", discovery.getDiscoveredPeerInternal(self.user.getCurrentUser().userHash))
    }

    @Test
    fun aPeerListThatBreaksOffEndsTheRoundAndKeepsTheFoundPeers() = runBlocking {
        val friendUser = friend.user.getCurrentUser()
        rig.contacts.addContact(Contact("friend", "Friend", friendUser.userCode, friendUser.userHash))
        listOf(self, friend).forEach { it.manager.connect() }
        listOf(self, friend).forEach { peer ->
            withTimeout(20_000) { peer.manager.connectionState.first { it == ConnectionState.CONNECTED } }
        }
        // A first round with an intact list, which must find the friend before the list is broken.
        discovery.discoverNow()
        assertNotNull(discovery.getDiscoveredPeerInternal(friendUser.userHash))

        // From here on every /peers response fails while its body is read.
        peerListBreaksOff = true
        // The timeout turns a round that hangs on the broken body into a test failure instead of a
        // blocked test.
        withTimeout(20_000) { discovery.discoverNow() }
        // The failed round must not drop the peer found in the earlier round.
        assertNotNull(discovery.getDiscoveredPeerInternal(friendUser.userHash))
    }
}
