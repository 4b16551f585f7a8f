package com.cymevio.android.domain.model.auditor

import com.cymevio.android.domain.model.auditor.serializers.IsoInstantSerializer
import kotlinx.serialization.Serializable
import java.time.Instant

/**
 * A recorded application error: the throwable's class and message, its cause chain,
 * the top stack frames, the thread name, whether it was fatal, and the network state
 * at the time. [occurredAt] is serialized via [IsoInstantSerializer].
 */
@Serializable
data class AppErrorRecord(
    @Serializable(with = IsoInstantSerializer::class)
    val occurredAt: Instant,
    /** Class of the throwable. */
    val errorClass: String,
    /** The throwable's message; null when it had none. */
    val message: String? = null,
    /** The throwable's causes. */
    val causeChain: List<String> = emptyList(),
    /** The top stack frames. */
    val stackTop: List<String> = emptyList(),
    /** The thread the error surfaced on. */
    val threadName: String,
    /** True when the error was fatal. */
    val fatal: Boolean,
    val networkState: AuditorNetworkState,
)
