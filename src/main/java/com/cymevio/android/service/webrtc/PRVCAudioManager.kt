/*
 * Declares the call-audio contract. Speaker, mute, device and route state are exposed as read-only
 * StateFlows. Alongside them are calls to set up, propose and query routes, hold audio focus,
 * switch the audio mode and tear down.
 */
package com.cymevio.android.service.webrtc

import android.content.Context
import com.cymevio.android.service.webrtc.audio.AudioRoute
import com.cymevio.android.service.webrtc.audio.RouteProposal
import kotlinx.coroutines.flow.StateFlow

interface PRVCAudioManager {
    val isSpeakerOn: StateFlow<Boolean>
    val isMuted: StateFlow<Boolean>
    val audioDevice: StateFlow<AudioDevice>
    val audioRoute: StateFlow<AudioRoute>

    fun initialize(context: Context)
    fun setMuted(enabled: Boolean)
    fun propose(proposal: RouteProposal)
    fun reachableAccessory(): AudioRoute?
    fun requestAudioFocus()
    fun releaseAudioFocus()
    fun getCurrentMode(): Int
    /**
     * Callers of forceResetMode must handle or propagate InterruptedException.
     */
    @Throws(InterruptedException::class)
    fun forceResetMode()
    fun setCallMode(enabled: Boolean)
    fun release()
}
