/*
 * Wraps the Android AudioManager for calls. initialize stores the system service and builds an
 * AudioRouteController, whose route changes are mirrored into four StateFlows. Before initialize,
 * methods that touch the system do nothing and getters return defaults. requestAudioFocus records
 * the speaker state, and releaseAudioFocus restores it, sets the mode to normal, abandons focus,
 * unmutes and resets the flows to earpiece. setCallMode and forceResetMode write the mode, read it
 * back and retry once after a short blocking sleep if it did not stick.
 */
package com.cymevio.android.service.webrtc

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import com.cymevio.android.service.webrtc.audio.AudioRoute
import com.cymevio.android.service.webrtc.audio.AudioRouteActuatorImpl
import com.cymevio.android.service.webrtc.audio.AudioRouteController
import com.cymevio.android.service.webrtc.audio.RouteIntent
import com.cymevio.android.service.webrtc.audio.RouteProposal
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Audio management for WebRTC calls: audio focus, microphone mute, call mode and route selection.
 */
@Singleton
class PRVCAudioManagerImpl @Inject constructor() : PRVCAudioManager {

    /**
     * Set by initialize and nulled by release; each system-facing method returns early while it is
     * null.
     */
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * requestAudioFocus resets this to MODE_NORMAL on every call, so releaseAudioFocus always
     * restores MODE_NORMAL.
     */
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL
    /**
     * Captured in requestAudioFocus and written back in releaseAudioFocus.
     */
    private var previousSpeakerState: Boolean = false
    /**
     * Built in initialize; propose is dropped and reachableAccessory returns null while it is
     * absent.
     */
    private var routeController: AudioRouteController? = null

    /**
     * Private mutable flows sit behind read-only views. Only onRouteIntentChanged, setMuted and
     * releaseAudioFocus write them.
     */
    private val _isSpeakerOn = MutableStateFlow(false)
    override val isSpeakerOn: StateFlow<Boolean> = _isSpeakerOn.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    override val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    /**
     * Starts at earpiece, the same value releaseAudioFocus resets to.
     */
    private val _audioDevice = MutableStateFlow(AudioDevice.EARPIECE)
    override val audioDevice: StateFlow<AudioDevice> = _audioDevice.asStateFlow()

    private val _audioRoute = MutableStateFlow(AudioRoute.EARPIECE)
    override val audioRoute: StateFlow<AudioRoute> = _audioRoute.asStateFlow()

    /**
     * Calling this again replaces both the manager and the route controller.
     */
    override fun initialize(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager = am
        routeController = AudioRouteController(
            actuator = AudioRouteActuatorImpl(am),
            onRouteChanged = ::onRouteIntentChanged,
        )
    }

    /**
     * Receives route decisions from the controller and derives the other flows from them. For
     * example, SPEAKER sets isSpeakerOn to true, while EXTERNAL keeps audioRoute as EXTERNAL but
     * reports EARPIECE on audioDevice.
     */
    private fun onRouteIntentChanged(intent: RouteIntent) {
        _audioRoute.value = intent.route
        _isSpeakerOn.value = intent.route == AudioRoute.SPEAKER
        // Because this when is used as an expression over the enum, adding an AudioRoute constant
        // fails compilation until it is mapped here.
        _audioDevice.value = when (intent.route) {
            AudioRoute.SPEAKER -> AudioDevice.SPEAKER
            AudioRoute.BLUETOOTH -> AudioDevice.BLUETOOTH
            AudioRoute.WIRED_HEADSET -> AudioDevice.WIRED_HEADSET
            AudioRoute.EARPIECE, AudioRoute.EXTERNAL -> AudioDevice.EARPIECE
        }
    }

    override fun propose(proposal: RouteProposal) {
        routeController?.propose(proposal)
    }

    override fun reachableAccessory(): AudioRoute? = routeController?.reachableAccessory()

    /**
     * Gives a label for the four known modes; any other value v becomes "MODE(v)".
     */
    private fun modeName(mode: Int): String = when (mode) {
        AudioManager.MODE_NORMAL -> "NORMAL"
        AudioManager.MODE_RINGTONE -> "RINGTONE"
        AudioManager.MODE_IN_CALL -> "IN_CALL"
        AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
        else -> "MODE($mode)"
    }

    /**
     * Mute or unmute the microphone.
     */
    override fun setMuted(enabled: Boolean) {
        // The flow changes only after the system mute is set, so it stays unchanged before
        // initialize.
        val am = audioManager ?: return
        am.isMicrophoneMute = enabled
        _isMuted.value = enabled
    }

    /**
     * Request transient audio focus for voice communication and remember the speaker state
     * to restore on release.
     */
    override fun requestAudioFocus() {
        val am = audioManager ?: return

        previousAudioMode = AudioManager.MODE_NORMAL
        // Read before focus is requested, so the later restore sees the state from before the
        // call.
        previousSpeakerState = am.isSpeakerphoneOn

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        // Requests transient voice-communication focus for speech and accepts a delayed grant. The
        // request is stored so releaseAudioFocus can abandon the same object.
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(audioAttributes)
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener { focusChange ->
                handleAudioFocusChange(focusChange)
            }
            .build()

        am.requestAudioFocus(audioFocusRequest!!)
    }

    private fun handleAudioFocusChange(focusChange: Int) {
        // Focus changes are currently ignored
    }

    /**
     * Release audio focus and restore previous audio settings.
     */
    override fun releaseAudioFocus() {
        val am = audioManager ?: return

        // Clear selected communication device on API 31+ before restoring mode.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            am.clearCommunicationDevice()
        }

        // Restore previous state
        am.mode = previousAudioMode
        am.isSpeakerphoneOn = previousSpeakerState

        // Abandon audio focus
        audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
        // Cleared so a repeated release skips abandoning, through the let above.
        audioFocusRequest = null

        // Reset mute state
        am.isMicrophoneMute = false

        // The flows are reset directly to earpiece without going through the route controller.
        _isSpeakerOn.value = false
        _isMuted.value = false
        _audioDevice.value = AudioDevice.EARPIECE
        _audioRoute.value = AudioRoute.EARPIECE
    }

    /**
     * Before initialize this returns MODE_NORMAL, which cannot be told apart from a real normal
     * mode.
     */
    override fun getCurrentMode(): Int {
        return audioManager?.mode ?: AudioManager.MODE_NORMAL
    }

    /**
     * Acts only when the mode is not already normal. It reads the mode back once, and on a
     * mismatch sleeps 50 ms on the calling thread and writes it once more, without checking again.
     */
    @Throws(InterruptedException::class)
    override fun forceResetMode() {
        val am = audioManager ?: return
        val currentMode = am.mode
        if (currentMode != AudioManager.MODE_NORMAL) {
            am.mode = AudioManager.MODE_NORMAL
            val verifyMode = am.mode
            if (verifyMode != AudioManager.MODE_NORMAL) {
                Thread.sleep(50)
                am.mode = AudioManager.MODE_NORMAL
            }
        }
    }

    /**
     * true selects MODE_IN_COMMUNICATION and false selects MODE_NORMAL. A failed read-back causes
     * one 100 ms blocking sleep and one rewrite.
     */
    override fun setCallMode(enabled: Boolean) {
        val am = audioManager ?: return
        val targetMode = if (enabled) {
            AudioManager.MODE_IN_COMMUNICATION
        } else {
            AudioManager.MODE_NORMAL
        }

        am.mode = targetMode
        val verifyMode = am.mode
        if (verifyMode != targetMode) {
            Thread.sleep(100)
            am.mode = targetMode
        }
    }

    /**
     * releaseAudioFocus must run first, because it needs audioManager, which is nulled next.
     */
    override fun release() {
        releaseAudioFocus()
        audioManager = null
    }
}
