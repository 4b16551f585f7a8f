package com.cymevio.android.presentation

import androidx.lifecycle.ViewModel
import com.cymevio.android.service.call.CallManager
import com.cymevio.android.service.call.IncomingCallEvent
import java.util.concurrent.atomic.AtomicReference
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Exposes the global incoming-call event stream.
 * Also exposes a deep-link [SharedFlow] for notification taps.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    private val callManager: CallManager,
) : ViewModel() {

    val incomingCallEvents: SharedFlow<IncomingCallEvent> = callManager.incomingCallEvents

    // ── Notification deep-link ────────────────────────────────────────────────

    private val _deepLinkContactId = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val deepLinkContactId: SharedFlow<String> = _deepLinkContactId.asSharedFlow()

    /**
     * Pending deep link kept for a collector that was not yet registered
     * when the link arrived.
     */
    private val pendingDeepLink = AtomicReference<String?>(null)

    /**
     * Called when a deep link with a contactId arrives.
     * Stores the value and emits it on [deepLinkContactId].
     */
    fun onNotificationDeepLink(contactId: String) {
        // Stored before emitting so the id is pending even if no collector receives it; a newer
        // link replaces an unconsumed one.
        pendingDeepLink.set(contactId)
        // There is no replay, so with no subscriber the value is dropped and only
        // consumePendingDeepLink can return it. The one-slot buffer lets tryEmit succeed while a
        // collector is busy.
        _deepLinkContactId.tryEmit(contactId)
    }

    /**
     * Reads and clears the pending deep link.
     * Returns null if no deep link is pending.
     */
    fun consumePendingDeepLink(): String? = pendingDeepLink.getAndSet(null)
}
