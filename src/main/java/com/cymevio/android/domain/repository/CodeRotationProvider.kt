package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.RotationEvent

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages naming code rotation.
 */
interface CodeRotationProvider {

    /**
     * Most recent rotation event.
     */
    val lastEvent: StateFlow<RotationEvent?>

    /** Start rotation monitoring. */
    fun start()

    /** Stop rotation monitoring. */
    fun stop()

    /**
     * Rotate due to verification code use (scan or manual entry).
     */
    fun rotateAfterVerification()

    /**
     * Rotate due to device/app reset.
     */
    fun rotateForReset()

    /** Expiration date of the current code. */
    val expirationDate: StateFlow<Long?>

    /** Current verification use count toward next rotation. */
    val currentUseCount: StateFlow<Int>

    /** Whether a handshake rotation is currently pending. */
    val isHandshakePending: StateFlow<Boolean>

    /**
     * Emitted after a rotation has been committed.
     */
    val rotationConfirmed: SharedFlow<RotationEvent>

    /**
     * Revert the most recent rotation back to the previous identity.
     */
    suspend fun revertLastRotation()

    /**
     * Manually confirm a rotation.
     */
    suspend fun confirmRotation()
}
