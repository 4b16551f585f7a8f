package com.cymevio.android.service.webrtc.audio

/**
 * The route the call should use and the [origin] that chose it.
 */
internal data class RouteIntent(
    val route: AudioRoute,
    val origin: RouteOrigin,
) {
    companion object {
        /** Before a call starts and after it ends. */
        val INITIAL = RouteIntent(AudioRoute.EARPIECE, RouteOrigin.SYSTEM_DEFAULT)
    }
}
