/*
 * Turns Android output devices into AudioRoute values and routes call audio between them. Each
 * query and apply() go through routeOf, so reading and routing agree on which device is which
 * route. On API 31 and up, routing picks a communication device; below that, it sets the
 * speakerphone and Bluetooth SCO switches.
 */
package com.cymevio.android.service.webrtc.audio

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log

private const val TAG = "AudioRouteActuator"

/**
 * [AudioRouteActuator] on [AudioManager]: the communication device on API 31+, the speakerphone
 * and Bluetooth SCO switches below it.
 */
internal class AudioRouteActuatorImpl(
    private val audioManager: AudioManager,
) : AudioRouteActuator {

    /**
     * Held so the next setDevicesChangedListener call can unregister it first, which keeps at most
     * one callback registered.
     */
    private var deviceCallback: AudioDeviceCallback? = null

    override fun deviceHasEarpiece(): Boolean =
        outputs().any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }

    /**
     * distinct() merges devices of the same route, such as a wired and a USB headset, and sorted()
     * follows enum order, so a wired plus a BLE headset gives [WIRED_HEADSET, BLUETOOTH].
     */
    override fun connectedAccessories(): List<AudioRoute> =
        outputs().mapNotNull { routeOf(it.type) }
            .filter { it == AudioRoute.WIRED_HEADSET || it == AudioRoute.BLUETOOTH }
            .distinct()
            .sorted()

    @Suppress("DEPRECATION")
    override fun observedAccessoryRoute(): AudioRoute? {
        // On API 31+, a speaker or earpiece communication device maps to a route that the final
        // takeIf drops, so only accessories are reported.
        val route = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.communicationDevice?.let { routeOf(it.type) }
        } else when {
            // SCO is checked first, so with both switches on the result is BLUETOOTH.
            audioManager.isBluetoothScoOn -> AudioRoute.BLUETOOTH
            audioManager.isWiredHeadsetOn -> AudioRoute.WIRED_HEADSET
            else -> null
        }
        return route?.takeIf { it == AudioRoute.WIRED_HEADSET || it == AudioRoute.BLUETOOTH }
    }

    @Suppress("DEPRECATION")
    override fun apply(route: AudioRoute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The first available device whose type maps to the route wins, and EXTERNAL routes
            // are matched the same way.
            val device = audioManager.availableCommunicationDevices.firstOrNull { routeOf(it.type) == route }
            when {
                device != null -> if (!audioManager.setCommunicationDevice(device)) {
                    Log.w(TAG, "setCommunicationDevice($route) refused")
                }
                // No device of that kind: leave the choice to the system.
                else -> audioManager.clearCommunicationDevice()
            }
            return
        }
        // Every route but SPEAKER turns speakerphone off, and EARPIECE and WIRED_HEADSET then have
        // no switch of their own.
        audioManager.isSpeakerphoneOn = route == AudioRoute.SPEAKER
        if (route == AudioRoute.BLUETOOTH) {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        } else if (audioManager.isBluetoothScoOn) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
    }

    override fun setDevicesChangedListener(onChange: (() -> Unit)?) {
        deviceCallback?.let { audioManager.unregisterAudioDeviceCallback(it) }
        // With a null handler, the callback runs on the main looper's thread.
        deviceCallback = onChange?.let { change ->
            object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = change()
                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = change()
            }.also { audioManager.registerAudioDeviceCallback(it, null) }
        }
    }

    private fun outputs(): Array<AudioDeviceInfo> = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

    /** The route an output of [type] stands for; null for outputs a call cannot use. */
    private fun routeOf(type: Int): AudioRoute? = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioRoute.EARPIECE
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioRoute.SPEAKER
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET -> AudioRoute.WIRED_HEADSET
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET -> AudioRoute.BLUETOOTH
        // Because these map to EXTERNAL, connectedAccessories leaves them out, yet apply can still
        // select them on API 31+.
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_HEARING_AID -> AudioRoute.EXTERNAL
        else -> null
    }
}
