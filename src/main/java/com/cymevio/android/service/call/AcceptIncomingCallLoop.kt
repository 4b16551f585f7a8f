package com.cymevio.android.service.call

import android.media.AudioManager

import com.cymevio.android.service.webrtc.audio.RouteProposal

import kotlinx.coroutines.isActive

/**
 * Audio-mode wait phase of [CallManagerImpl.acceptIncomingCall]. Polls the
 * audio mode up to 50 times at 100 ms intervals (5-second ceiling); once
 * the mode is `MODE_IN_COMMUNICATION`, proposes [RouteProposal.AudioIORestarted]
 * to the audio coordinator and returns. On timeout returns without
 * proposing anything.
 */
internal suspend fun CallManagerImpl.acceptIncomingCallLoop() {
    val maxChecks = 50
    var attempts = 0
    // The isActive check stops polling between attempts once the caller is cancelled; delay also
    // throws if cancellation arrives mid-wait.
    while (kotlinx.coroutines.currentCoroutineContext().isActive && attempts < maxChecks) {
        // Checked before the first delay, so an already-set mode proposes immediately.
        if (audioManager.getCurrentMode() == AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.propose(RouteProposal.AudioIORestarted)
            return
        }
        kotlinx.coroutines.delay(100)
        attempts++
    }
}
