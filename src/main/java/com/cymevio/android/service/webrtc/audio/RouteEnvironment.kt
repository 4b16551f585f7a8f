package com.cymevio.android.service.webrtc.audio

/**
 * What [RouteResolver] needs to know about the device and the call besides the current intent.
 *
 * @param observedAccessoryRoute the accessory the system routes call audio to now, if any
 * @param preAccessoryIntent the intent in force before the first accessory connected in this call
 * @param pickerIsOpen whether a route picker is showing (this app has none)
 */
internal data class RouteEnvironment(
    val callHasVideo: Boolean,
    val deviceHasEarpiece: Boolean,
    val hasAccessoryConnected: Boolean,
    val observedAccessoryRoute: AudioRoute?,
    val preAccessoryIntent: RouteIntent?,
    val pickerIsOpen: Boolean = false,
)
