package com.cymevio.android.service.webrtc.audio

/**
 * The device side of route selection: reads the outputs and routes call audio.
 */
internal interface AudioRouteActuator {
    /** True when the device has a built-in earpiece. */
    fun deviceHasEarpiece(): Boolean

    /** Accessory routes ([AudioRoute.WIRED_HEADSET], [AudioRoute.BLUETOOTH]) connected now, preferred first. */
    fun connectedAccessories(): List<AudioRoute>

    /** The accessory the system routes call audio to now, or null. */
    fun observedAccessoryRoute(): AudioRoute?

    /** Routes call audio to [route]. */
    fun apply(route: AudioRoute)

    /** [onChange] runs whenever outputs are added or removed; null stops it. */
    fun setDevicesChangedListener(onChange: (() -> Unit)?)
}
