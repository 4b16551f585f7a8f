package com.cymevio.android.service.webrtc.audio

/**
 * Events that propose changes to the output route.
 *
 * [RouteResolver.resolve] applies origin rules to determine whether each
 * proposal is accepted, rejected, or transformed.
 */
sealed interface RouteProposal {
    /** User explicitly selected a route from the picker. */
    data class UserTapped(val route: AudioRoute) : RouteProposal

    /** A Bluetooth/accessory route became available. */
    data class AccessoryConnected(val route: AudioRoute) : RouteProposal

    /** The last Bluetooth/accessory route became unavailable. */
    data object AccessoryDisconnected : RouteProposal

    /** The system reported a route change (taken as the user's choice while the picker is open). */
    data class SystemRouteChanged(val route: AudioRoute) : RouteProposal

    /** The active call began; [hasVideo] determines the default route. */
    data class CallStarted(val hasVideo: Boolean) : RouteProposal

    /** The active call ended. */
    data object CallEnded : RouteProposal

    /** The call resumed. */
    data object CallResumed : RouteProposal

    /** The native audio IO restarted after an interruption. */
    data object AudioIORestarted : RouteProposal

    /** Video capture became active (e.g. camera switched on). */
    data object VideoBecameActive : RouteProposal
}
