package com.cymevio.android.service.call

import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import com.cymevio.android.service.webrtc.PRVCAudioManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Plays the ringback tone while an outgoing call waits for the callee to answer. Once the audio
 * manager has put the device in call mode the tone goes to the voice-call stream, so it follows
 * the call's route (earpiece, speaker or headset).
 */
@Singleton
class RingbackTonePlayer @Inject constructor(
    private val audioManager: PRVCAudioManager
) {

    companion object {
        private const val TAG = "RingbackTonePlayer"
        private const val TONE_VOLUME = 80
    }

    private var toneGenerator: ToneGenerator? = null

    /** True between [start] and [stop]. */
    val isPlaying: Boolean
        @Synchronized get() = toneGenerator != null

    /**
     * Starts the repeating ringback tone; does nothing while it already plays.
     */
    @Synchronized
    fun start() {
        if (toneGenerator != null) return
        val stream = if (audioManager.getCurrentMode() == AudioManager.MODE_IN_COMMUNICATION) {
            AudioManager.STREAM_VOICE_CALL
        } else {
            AudioManager.STREAM_MUSIC
        }
        toneGenerator = try {
            ToneGenerator(stream, TONE_VOLUME).also { it.startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        } catch (e: RuntimeException) {
            // ToneGenerator throws when the audio system cannot give it a track.
            Log.w(TAG, "Ringback tone unavailable", e)
            null
        }
    }

    /**
     * Stops the tone and frees its generator; safe to call when nothing plays.
     */
    @Synchronized
    fun stop() {
        toneGenerator?.let {
            it.stopTone()
            it.release()
        }
        toneGenerator = null
    }
}
