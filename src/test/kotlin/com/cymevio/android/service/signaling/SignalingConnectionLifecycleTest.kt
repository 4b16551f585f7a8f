/*
 * Checks that SignalingConnectionManager reaches CONNECTED on the server SignalingConfig picks for
 * the day and registers its peer id there, registers again after the server is stopped and
 * restarted, and moves to the second candidate when DNS fails for the first. Each test builds a
 * SignalingPeer through startManager, which records it so tearDown can close it and start the
 * server again. awaitState waits on the manager's connectionState under a timeout. peerList asks
 * the server which ids it holds, and stub runs the server's shell scripts, failing on a timeout or
 * a non-zero exit.
 */
package com.cymevio.android.service.signaling

import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64
import com.cymevio.android.data.remote.signaling.PeerIdGeneratorImpl
import com.cymevio.android.data.remote.signaling.PeerJSClientImpl
import com.cymevio.android.di.NetworkModule
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.model.RotationEvent
import com.cymevio.android.domain.model.User
import com.cymevio.android.domain.repository.CodeRotationProvider
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.domain.signaling.SignalingConfig
import com.cymevio.android.util.InstanceCode
import com.cymevio.android.util.NetworkStatusProvider
import com.cymevio.android.util.SecureRandomJitterClock
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Signalling connection lifecycle, against the PeerJS stand-in (`stubs/signaling-server`,
 * started by `.ci/run` before the tests): SignalingConnectionManager registers through
 * PeerJSClientImpl on the day's server, reconnects after the server drops the socket, and falls
 * back to the next candidate when the day's host does not resolve.
 */
@RunWith(RobolectricTestRunner::class)
class SignalingConnectionLifecycleTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Built with the app's own module providers, so the tests use the same OkHttp setup as the
     * app; peerList queries the server through it, and the fallback test copies it with its own
     * Dns.
     */
    private val baseClient: OkHttpClient = NetworkModule.provideOkHttpClient(NetworkModule.provideLoggingInterceptor())
    /**
     * Every peer that startManager creates, so tearDown can close it even when a test stops at a
     * failed assertion.
     */
    private val started = mutableListOf<SignalingPeer>()

    @After
    fun tearDown() = runBlocking {
        // Peers are closed in creation order, before the server is started again.
        started.forEach { it.close() }
        // A failed restart step must not leave the stand-in down for the next test.
        stub("start.sh")
    }

    @Test
    fun connectsToDayServerAndReconnectsAfterServerDrop() = runBlocking {
        val (manager, client) = startManager(baseClient)
        manager.connect()
        awaitState(manager, ConnectionState.CONNECTED)
        // The day's server, read again after connecting; the client must report this same host as
        // its current server.
        val host = SignalingConfig.currentServer
        assertEquals(host, client.currentSignalingServer.value)
        // The `!!` fails the test if the manager reports CONNECTED without holding a peer id.
        val peerId = manager.currentPeerId!!
        assertTrue("registered on $host", peerId in peerList(host))

        // The server goes away with the socket still open, then comes back.
        stub("stop.sh")
        // Waiting for any state other than CONNECTED proves the drop was noticed; without it, the
        // next wait for CONNECTED could pass on the old connection.
        awaitState(manager) { it != ConnectionState.CONNECTED }
        stub("start.sh")
        // Twice the default 20 seconds, to cover the time the manager takes to notice the server
        // is back and register again.
        awaitState(manager, ConnectionState.CONNECTED, timeoutMs = 40_000)
        assertEquals(host, client.currentSignalingServer.value)
        // The same peer id must be listed again, so reconnecting keeps the id instead of
        // generating a new one.
        assertTrue("registered again after the restart", peerId in peerList(host))
    }

    @Test
    fun fallsBackToNextCandidateWhenDayServerDoesNotResolve() = runBlocking {
        val down = SignalingConfig.currentServer
        // Throws UnknownHostException only for the day's host and resolves every other name
        // normally, so exactly one candidate fails.
        val dns = object : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                if (hostname == down) throw UnknownHostException(hostname) else Dns.SYSTEM.lookup(hostname)
        }
        // newBuilder keeps baseClient's settings and swaps in only the Dns; baseClient itself is
        // unchanged, so peerList still resolves the fallback host.
        val (manager, client) = startManager(baseClient.newBuilder().dns(dns).build())
        manager.connect()
        awaitState(manager, ConnectionState.CONNECTED)
        // Index 1 is expected to be the candidate tried right after the day's host; a list with
        // fewer than two entries throws IndexOutOfBoundsException here.
        val next = SignalingConfig.getServerCandidates()[1]
        assertEquals(next, client.currentSignalingServer.value)
        assertTrue(manager.currentPeerId!! in peerList(next))
    }

    private fun startManager(okHttpClient: OkHttpClient): Pair<SignalingConnectionManager, PeerJSClientImpl> {
        val peer = SignalingPeer(context, okHttpClient).also { started += it }
        return peer.manager to peer.client
    }

    /**
     * When a predicate is passed, expected is unused. first returns as soon as a state matches,
     * which can be the current one, and withTimeout fails the test with
     * TimeoutCancellationException after timeoutMs.
     */
    private suspend fun awaitState(
        manager: SignalingConnectionManager,
        expected: ConnectionState? = null,
        timeoutMs: Long = 20_000,
        predicate: (ConnectionState) -> Boolean = { it == expected },
    ) {
        withTimeout(timeoutMs) { manager.connectionState.first(predicate) }
    }

    private fun peerList(host: String): List<String> {
        // The response status is not checked; the body is read as one peer id per line.
        val request = Request.Builder().url("https://$host/server/peerjs/peers").build()
        return baseClient.newCall(request).execute().use { it.body!!.string().lines() }
    }

    private fun stub(script: String) {
        // The script path is relative, so it resolves against the test's working directory.
        val process = ProcessBuilder("bash", File("stubs/signaling-server/$script").path)
            .redirectErrorStream(true)
            .start()
        // readText blocks until the script closes its output, and it runs before waitFor, so a
        // full output pipe cannot stall the script.
        val output = process.inputStream.bufferedReader().readText()
        // exitValue is only evaluated after waitFor returns true, because it throws while the
        // process is still running.
        check(process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) { "$script failed: $output" }
    }
}

/**
 * One device on the signalling server as the app joins it: SignalingConnectionManager over its own
 * PeerJSClientImpl, for a fresh [TestUser].
 */
internal class SignalingPeer(context: Context, okHttpClient: OkHttpClient) {
    /**
     * One RSA key per peer, shared by the user record, the peer id generator and the manager.
     */
    val keys = TestKeys()
    val user = TestUser(keys)
    /**
     * `also` runs after the provider is built, so only the network callbacks registered by then
     * receive onAvailable.
     */
    private val networkStatus = NetworkStatusProvider(context).also { reportDefaultNetwork(context) }
    val client = PeerJSClientImpl(context, okHttpClient, networkStatus, SecureRandomJitterClock())
    /**
     * The same keys serve both the peer id generator and the manager's key provider, so the id and
     * the registered user rest on one key.
     */
    val manager = SignalingConnectionManager(client, PeerIdGeneratorImpl(context, keys), user, keys, IdleCodeRotation())

    suspend fun close() {
        // The manager is destroyed before its client is disconnected.
        manager.destroy()
        client.disconnect()
    }

    /**
     * Robolectric's ConnectivityManager records network callbacks but never reports a default
     * network; Android reports the current one on registration, so the test does that here.
     */
    private fun reportDefaultNetwork(context: Context) {
        // Both `!!` fail the test if Robolectric reports no ConnectivityManager or no active
        // network.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
    }
}

/** The local user's identity key: an RSA-2048 key, 294 bytes encoded, 588 hex in the peer id. */
internal class TestKeys : CryptoKeyProvider {
    /**
     * A new 2048-bit pair is generated for each TestKeys, and every alias returns it.
     */
    private val keyPair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    override fun getPublicKey(alias: String): PublicKey = keyPair.public
    override fun getPrivateKey(alias: String): PrivateKey = keyPair.private
    override fun hasKey(alias: String): Boolean = true
    /**
     * Upper-case hex of the SHA-256 of the string's UTF-8 bytes, 64 characters.
     */
    override fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).joinToString("") { "%02X".format(it) }
    /**
     * getPublicKey and getPrivateKey ignore the alias, so none of these names selects a different
     * key here.
     */
    override val userKeyPrefix: String = "prvc_user_"
    override val panicPinKeyAlias: String = "prvc_panic_pin_aes"
    override val passcodeKeyAlias: String = "prvc_passcode_aes"
    override val relayKeyAlias: String = "prvc_relay_key"
    override val relayKeyPreviousAlias: String = "prvc_relay_key_previous"
    override val forwardingKeyAlias: String = "prvc_forwarding_key"
    /**
     * Operations these tests do not need throw UnsupportedOperationException instead of silently
     * doing nothing.
     */
    override fun generateKeyPair(alias: String): KeyPair = throw UnsupportedOperationException()
    override fun deleteKey(alias: String) = throw UnsupportedOperationException()
    override fun encryptString(alias: String, plaintext: String): String = throw UnsupportedOperationException()
    override fun decryptString(alias: String, ciphertext: String): String = throw UnsupportedOperationException()
}

/** A registered user with a fresh contact code, whose public key is [keys]' identity key. */
internal class TestUser(keys: TestKeys) : UserRepository {
    private val code = InstanceCode.generate()
    /**
     * The hash over System.nanoTime gives each TestUser its own instanceId.
     */
    private val user = User(
        id = User.LOCAL_USER_ID,
        instanceId = keys.sha256("instance-" + System.nanoTime()),
        userCode = code,
        username = "",
        userHash = InstanceCode.generateHash(code).uppercase(),
        publicKey = Base64.encodeToString(keys.getPublicKey("").encoded, Base64.NO_WRAP),
        createdAt = 0L,
    )

    /**
     * flowOf emits the one user once and then completes.
     */
    override fun observeCurrentUser(): Flow<User?> = flowOf(user)
    override suspend fun getCurrentUser(): User = user
    override suspend fun hasUser(): Boolean = true
    override suspend fun createUser(username: String): User = throw UnsupportedOperationException()
    override suspend fun updateUsername(username: String) = throw UnsupportedOperationException()
    override suspend fun rotateUserCode(): User = throw UnsupportedOperationException()
    override suspend fun revertUserCode(previousCode: String, previousHash: String) = throw UnsupportedOperationException()
    override suspend fun deleteUser() = throw UnsupportedOperationException()
}

/** No code rotation during the test. */
internal class IdleCodeRotation : CodeRotationProvider {
    /**
     * Each flow holds a fixed initial value and nothing ever emits, so the manager never sees a
     * rotation.
     */
    override val lastEvent: StateFlow<RotationEvent?> = MutableStateFlow(null)
    override val expirationDate: StateFlow<Long?> = MutableStateFlow(null)
    override val currentUseCount: StateFlow<Int> = MutableStateFlow(0)
    override val isHandshakePending: StateFlow<Boolean> = MutableStateFlow(false)
    override val rotationConfirmed: SharedFlow<RotationEvent> = MutableSharedFlow()
    /**
     * The lifecycle and rotation calls do nothing.
     */
    override fun start() {}
    override fun stop() {}
    override fun rotateAfterVerification() {}
    override fun rotateForReset() {}
    override suspend fun revertLastRotation() {}
    override suspend fun confirmRotation() {}
}
