/*
 * Plays the incoming-call alert according to the device ringer mode: a looping default ringtone
 * under transient audio focus in Normal mode, a repeating vibration in Normal and Vibrate modes,
 * and nothing in Silent mode. The player, vibrator and focus request are kept in fields so that
 * stop() can release exactly what start() acquired. start() always calls stop() first, so repeated
 * starts replace the old playback instead of stacking on it. stop() also moves the audio mode from
 * MODE_RINGTONE back to MODE_NORMAL.
 */
package com.cymevio.android.service.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Plays the incoming call ringtone and pattern vibration.
 *
 * Respects device ringer mode: plays audio in Normal mode, vibration-only
 * in Vibrate mode, and is fully silent in Silent mode.
 *
 * Uses the system default ringtone (TYPE_RINGTONE) with audio focus and
 * a repeating Waveform vibration pattern.
 */
@Singleton
class IncomingCallRinger
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
    ) {
        companion object {
            private const val TAG = "IncomingCallRinger"
            /**
             * The pattern is a 0 ms delay, then 1000 ms on and 1000 ms off. Repeating from index
             * 0, this gives one second of buzz and one second of pause until it is cancelled.
             */
            private val VIBRATION_PATTERN = longArrayOf(0, 1000, 1000)
        }

        // These three fields are null while idle and are set only by the private start helpers.
        // The stop helpers clear them.
        private var mediaPlayer: MediaPlayer? = null
        private var vibrator: Vibrator? = null
        private var audioFocusRequest: AudioFocusRequest? = null

        /**
         * Starts ringtone and/or vibration based on device ringer mode.
         * Safe to call multiple times — stops any existing playback first.
         */
        fun start() {
            // This releases any earlier player and focus request and cancels any earlier vibration
            // before new ones are created.
            stop()

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Silent returns before vibration is reached. Normal starts the ringtone and then
            // falls through to vibration, and Vibrate goes straight to vibration.
            when (audioManager.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> {
                    Log.d(TAG, "Device in silent mode — skipping ringtone and vibration")
                    return
                }
                AudioManager.RINGER_MODE_NORMAL -> {
                    startRingtone()
                }
                AudioManager.RINGER_MODE_VIBRATE -> {
                    // Vibration only, no audio
                }
            }
            startVibration()
        }

        /**
         * Stops ringtone and vibration playback, and ensures audio mode
         * is reset from MODE_RINGTONE to MODE_NORMAL.
         */
        fun stop() {
            stopRingtone()
            stopVibration()
            // Force audio mode back to MODE_NORMAL after ringer is done.
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The mode is changed only when it is MODE_RINGTONE, so any other mode, such as an
                // in-call mode, is left as it is.
                if (am.mode == AudioManager.MODE_RINGTONE) {
                    am.mode = AudioManager.MODE_NORMAL
                    Log.d(TAG, "Forced MODE_NORMAL after ringer stop (was MODE_RINGTONE)")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error resetting audio mode", e)
            }
        }

        private fun startRingtone() {
            try {
                val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                val audioAttributes =
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()

                // Request audio focus before playback
                audioFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(audioAttributes)
                        .build()
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The request object is kept in the field because abandonAudioFocusRequest needs
                // the same instance to release focus.
                audioManager.requestAudioFocus(audioFocusRequest!!)

                // Keep the player referenced before preparing so a failure below releases it
                mediaPlayer =
                    MediaPlayer().also { mediaPlayer = it }.apply {
                        setDataSource(context, ringtoneUri)
                        setAudioAttributes(audioAttributes)
                        // With looping on, the ringtone keeps playing until stopRingtone stops it.
                        isLooping = true
                        prepare()
                        start()
                    }
                Log.d(TAG, "Ringtone started")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start ringtone", e)
                // audioFocusRequest stays set after a failure here, so the next stop() still
                // abandons the focus.
                mediaPlayer?.release()
                mediaPlayer = null
            }
        }

        @Suppress("DEPRECATION")
        private fun startVibration() {
            try {
                vibrator =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                        vm.defaultVibrator
                    } else {
                        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    }

                vibrator?.let { currentVibrator ->
                    if (!currentVibrator.hasVibrator()) {
                        Log.d(TAG, "Device has no vibrator")
                        // This returns from startVibration and leaves the vibrator field set;
                        // stopVibration clears it later.
                        return
                    }

                    val effect = VibrationEffect.createWaveform(VIBRATION_PATTERN, 0) // 0 = repeat from index 0
                    currentVibrator.vibrate(effect)
                    Log.d(TAG, "Vibration started")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start vibration", e)
            }
        }

        private fun stopRingtone() {
            try {
                // Focus is abandoned before the player is released, and a failure here does not
                // stop the player from being released.
                audioFocusRequest?.let {
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioManager.abandonAudioFocusRequest(it)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error abandoning audio focus", e)
            }
            audioFocusRequest = null

            try {
                mediaPlayer?.apply {
                    // stop() is called only while the player is playing, but release() runs in
                    // every case.
                    if (isPlaying) stop()
                    release()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping ringtone", e)
            }
            // The field is cleared even if release threw, so the next start() creates a fresh
            // player.
            mediaPlayer = null
        }

        private fun stopVibration() {
            try {
                vibrator?.cancel()
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping vibration", e)
            }
            vibrator = null
        }
    }
