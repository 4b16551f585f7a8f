package com.cymevio.android.twopeer

import java.io.Closeable
import java.io.File
import java.lang.management.ManagementFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.reflect.KClass
import org.junit.runner.JUnitCore

/**
 * A second device for two-user tests: a JVM of its own that runs [PeerDevice] (PRVCApplication
 * under Robolectric), so its DataStore, Room database, keystore aliases and static state are its
 * own. It talks to the test's device through the same signalling and WebRTC stand-ins.
 *
 * ```
 * PeerProcess.start("bob").use { bob ->
 *     bob.awaitReady()
 *     val code = bob.run(FirstRun::class)
 * }
 * ```
 * The JVM is started with this JVM's java, class path and options (those of surefire's argLine and
 * the Robolectric and trust-store properties); its output goes to `target/twopeer/<name>.log`.
 */
class PeerProcess private constructor(val name: String, private val process: Process) : Closeable {

    private val answers = LinkedBlockingQueue<String>()
    private val ids = AtomicInteger()

    init {
        thread(isDaemon = true, name = "$name-stdout") {
            File(LOG_DIR, "$name.log").bufferedWriter().use { log ->
                process.inputStream.bufferedReader().forEachLine { line ->
                    // JUnitCore's progress dots may stand before the prefix on the same line.
                    val at = line.indexOf(PeerDevice.PREFIX + " ")
                    if (at >= 0) answers.put(line.substring(at + PeerDevice.PREFIX.length + 1))
                    log.appendLine(line)
                    log.flush()
                }
            }
            answers.put(EXITED)
        }
    }

    @Volatile
    private var ready = false

    /** Waits until the peer's application has booted (returns at once once it has). */
    @Synchronized
    fun awaitReady(timeoutMs: Long = 300_000) {
        if (ready) return
        check(nextAnswer(timeoutMs) == "ready") { "$name did not start; see ${File(LOG_DIR, "$name.log")}" }
        ready = true
    }

    /**
     * Runs [command] with [args] on the peer's app and returns its answer; throws if it failed
     * there (with the peer's stack trace) or gave no answer within [timeoutMs].
     */
    fun run(command: KClass<out PeerCommand>, vararg args: String, timeoutMs: Long = COMMAND_TIMEOUT_MS + 5_000): String {
        val id = ids.incrementAndGet().toString()
        val fields = listOf(command.java.name, *args).joinToString(" ") { PeerDevice.encode(it) }
        process.outputStream.apply {
            write("$id $fields\n".toByteArray())
            flush()
        }
        val answer = nextAnswer(timeoutMs).split(' ')
        check(answer[0] == id) { "$name answered ${answer[0]} to command $id" }
        val text = PeerDevice.decode(answer.getOrElse(2) { "" })
        check(answer[1] == "ok") { "$name failed ${command.simpleName}: $text" }
        return text
    }

    /** Ends the peer: closes its stdin (the serve loop returns) and waits for the JVM to exit. */
    override fun close() {
        runCatching { process.outputStream.close() }
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
    }

    private fun nextAnswer(timeoutMs: Long): String {
        // The caller's own device keeps running meanwhile (when this is its main thread).
        val deadline = System.currentTimeMillis() + timeoutMs
        var next: String? = null
        while (next == null && System.currentTimeMillis() < deadline) {
            Device.runMainLooper()
            next = answers.poll(Device.LOOPER_SLICE_MS, TimeUnit.MILLISECONDS)
        }
        val answer = next ?: error("$name gave no answer in $timeoutMs ms")
        check(answer != EXITED) { "$name exited; see ${File(LOG_DIR, "$name.log")}" }
        return answer
    }

    companion object {
        /** How long one command may run on the peer. */
        const val COMMAND_TIMEOUT_MS = 90_000L
        private const val EXITED = "\u0000exited"
        private val LOG_DIR = File("target/twopeer").apply { mkdirs() }
        private val FORWARDED_PROPERTIES = listOf("robolectric.", "org.robolectric.", "javax.net.ssl.")

        /** Starts the peer JVM; call [awaitReady] before the first [run]. */
        fun start(name: String = "peer"): PeerProcess {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
            val options = ManagementFactory.getRuntimeMXBean().inputArguments
                .filterNot { it.startsWith("-Xmx") || it.startsWith("-agentlib") || it.startsWith("-javaagent") }
            val properties = System.getProperties().stringPropertyNames()
                .filter { key -> FORWARDED_PROPERTIES.any { key.startsWith(it) } }
                .map { "-D$it=${System.getProperty(it)}" }
            val command = listOf(java, "-Xmx$PEER_HEAP", "-D${Device.LOG_PROPERTY}=true", "-cp", classPath) + options + properties +
                listOf(JUnitCore::class.java.name, PeerDevice::class.java.name)
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            return PeerProcess(name, process)
        }

        private const val PEER_HEAP = "2g"
    }
}
