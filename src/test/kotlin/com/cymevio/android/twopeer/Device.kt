package com.cymevio.android.twopeer

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.cymevio.android.PRVCApplication
import com.cymevio.android.singletonOf
import com.cymevio.android.data.repository.UserRepositoryImpl
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.service.identity.CodeRotationService
import com.cymevio.android.service.lifecycle.AppLifecycleObserver
import com.cymevio.android.service.security.PasscodeServiceImpl
import com.cymevio.android.service.signaling.SignalingConnectionManager
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * One running app under Robolectric: the [PRVCApplication] booted by the runner and its Hilt
 * component (`DaggerPRVCApplication_HiltComponents_SingletonC`), whose singletons [get] hands out
 * as the program joins them.
 */
class Device(val app: PRVCApplication) {

    private val component: Any = app.generatedComponent()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        if (System.getProperty(LOG_PROPERTY) != null || System.getenv(LOG_VARIABLE) != null) ShadowLog.stream = System.out
    }

    /** The component's singleton of type [T] (a concrete class, or an interface it implements). */
    inline fun <reified T : Any> get(): T = get(T::class.java)

    fun <T : Any> get(type: Class<T>): T = singletonOf(component, type)

    /**
     * The first run as the Login screen does it: a passcode, the local user with its keys, and
     * the connection to signalling (AppLifecycleObserver.connectNow). Returns the contact code
     * once CodeRotationService has given the new user its first expiring code and signalling is
     * connected. A device that has run it before answers its current code.
     */
    suspend fun firstRun(passcode: String = "TWOPR2"): String {
        val users = get<UserRepositoryImpl>()
        if (!users.hasUser()) {
            get<PasscodeServiceImpl>().setPasscode(passcode.toCharArray())
            users.createUser("User")
            reportDefaultNetwork()
            get<AppLifecycleObserver>().connectNow()
        }
        get<CodeRotationService>().expirationDate.first { it > 0 }
        get<SignalingConnectionManager>().connectionState.first { it == ConnectionState.CONNECTED }
        return users.getCurrentUser()!!.userCode
    }

    /**
     * Runs [command] with [args] on this device, as [PeerProcess.run] does on the peer, and
     * returns its answer.
     */
    fun run(command: KClass<out PeerCommand>, vararg args: String, timeoutMs: Long = PeerProcess.COMMAND_TIMEOUT_MS): String {
        val instance = command.java.getDeclaredConstructor().newInstance()
        return await(timeoutMs) { instance.run(this@Device, args.toList()) }
    }

    /**
     * Runs [block] off the main thread and keeps the main looper going until it returns (Robolectric
     * runs main-thread work only when the test thread lets it).
     */
    fun <T> await(timeoutMs: Long = PeerProcess.COMMAND_TIMEOUT_MS, block: suspend CoroutineScope.() -> T): T = runBlocking {
        val job = scope.async { withTimeout(timeoutMs) { block() } }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            withTimeoutOrNull(LOOPER_SLICE_MS) { job.join() }
        }
        job.await()
    }

    /**
     * Robolectric's ConnectivityManager records network callbacks but never reports a default
     * network; Android reports the current one on registration, so the device does that here.
     */
    private fun reportDefaultNetwork() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
    }

    companion object {
        const val LOOPER_SLICE_MS = 20L

        /**
         * Set as a system property (the peer's JVM has it) or an environment variable to print
         * the app's log lines to stdout.
         */
        const val LOG_PROPERTY = "twopeer.log"
        const val LOG_VARIABLE = "TWOPEER_LOG"

        /**
         * Called on a device's main thread while it waits for something else (the next command,
         * the other device's answer): runs the main-thread work queued meanwhile, as a device's
         * main looper does all the time.
         */
        fun runMainLooper() {
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
