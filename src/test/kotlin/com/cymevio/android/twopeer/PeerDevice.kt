package com.cymevio.android.twopeer

import com.cymevio.android.PRVCApplication
import com.cymevio.android.StartTestSupport
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.reflect.KClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The second device, run by [PeerProcess] in a JVM of its own (`JUnitCore` runs this class; its
 * name does not end in Test, so surefire leaves it alone). It boots PRVCApplication under
 * Robolectric with its own data folders and keystore stand-in, then serves commands read from
 * stdin, one a line, until stdin closes:
 *
 *     <id> <command class> <arg>...        (each field Base64 of its UTF-8 text, space-separated)
 *
 * and answers on stdout with `@@peer <id> ok|err <Base64 text>`; `@@peer ready` once it has booted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PRVCApplication::class)
class PeerDevice {

    companion object {
        const val PREFIX = "@@peer"
        private const val END = "\u0000end"

        @JvmStatic
        @BeforeClass
        fun installKeystore() = StartTestSupport.installKeystore()

        fun encode(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())
        fun decode(field: String): String = String(Base64.getDecoder().decode(field))
    }

    @Test
    fun serve() {
        val device = Device(RuntimeEnvironment.getApplication() as PRVCApplication)
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true, name = "peer-stdin") {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(END)
        }
        answer("ready")
        while (true) {
            var line: String? = null
            while (line == null) {
                Device.runMainLooper()
                line = lines.poll(Device.LOOPER_SLICE_MS, TimeUnit.MILLISECONDS)
            }
            if (line == END) return
            val fields = line.split(' ')
            val id = fields[0]
            val result = runCatching {
                @Suppress("UNCHECKED_CAST")
                val command = Class.forName(decode(fields[1])).kotlin as KClass<out PeerCommand>
                device.run(command, *fields.drop(2).map(::decode).toTypedArray())
            }
            result.fold(
                onSuccess = { answer("$id ok ${encode(it)}") },
                onFailure = { answer("$id err ${encode(it.stackTraceToString())}") },
            )
        }
    }

    private fun answer(text: String) {
        println("$PREFIX $text")
        System.out.flush()
    }
}
