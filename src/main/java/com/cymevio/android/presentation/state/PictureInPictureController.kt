/*
 * Keeps Picture-in-Picture call state in StateFlows that the setters overwrite, and carries
 * one-shot enter and return requests in SharedFlows. The request methods emit without suspending,
 * and nothing is replayed, so only collectors subscribed at that moment get a request.
 */
package com.cymevio.android.presentation.state

import android.graphics.Rect
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton controller for Picture-in-Picture call mode.
 *
 * Events are delivered via SharedFlow (emit/collect); state is read via StateFlow snapshot.
 */
@Singleton
class PictureInPictureController
    @Inject
    constructor() {
    private val _isInPipMode = MutableStateFlow(false)
    val isInPipMode: StateFlow<Boolean> = _isInPipMode.asStateFlow()

    // Null until setRemoteVideoBounds supplies a Rect, and a caller may reset it to null later.
    private val _remoteVideoBounds = MutableStateFlow<Rect?>(null)
    val remoteVideoBounds: StateFlow<Rect?> = _remoteVideoBounds.asStateFlow()

    private val _callMinimized = MutableStateFlow(false)
    val callMinimized: StateFlow<Boolean> = _callMinimized.asStateFlow()

    // With one buffer slot and DROP_OLDEST, tryEmit never fails, and two quick requests collapse
    // into the latest one for a slow collector.
    private val _enterPipRequests = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val enterPipRequests: SharedFlow<Unit> = _enterPipRequests.asSharedFlow()

    private val _returnRequests = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val returnRequests: SharedFlow<Unit> = _returnRequests.asSharedFlow()

    private val _callActivityAlive = MutableStateFlow(false)
    val callActivityAlive: StateFlow<Boolean> = _callActivityAlive.asStateFlow()

    // StateFlow skips equal values, so setting the same mode twice notifies collectors once.
    fun setInPipMode(inPip: Boolean) {
        _isInPipMode.value = inPip
    }

    fun setRemoteVideoBounds(bounds: Rect?) {
        _remoteVideoBounds.value = bounds
    }

    fun setCallActivityAlive(alive: Boolean) {
        _callActivityAlive.value = alive
    }

    // Safe to call from non-suspending code, but with no subscriber the request is dropped.
    fun requestReturnToCall() {
        _returnRequests.tryEmit(Unit)
    }

    fun setCallMinimized(minimized: Boolean) {
        _callMinimized.value = minimized
    }

    fun requestEnterPip() {
        _enterPipRequests.tryEmit(Unit)
    }
}
