package com.cymevio.android.service.webrtc.audio

/**
 * Pure function that applies origin rules to decide the new [RouteIntent]
 * from the current intent, a [RouteProposal], and the current [RouteEnvironment].
 *
 * Rules implemented:
 * - Lifecycle proposals ([RouteProposal.CallResumed], [RouteProposal.AudioIORestarted]) never change the intent.
 * - `systemDefaultRoute()` is only used at CallStarted and as a fallback on accessory disconnect;
 *   it must NOT fight an explicit [RouteProposal.UserTapped].
 * - Pre-existing Bluetooth at call start is respected (resolves to PRE_EXISTING_ACCESSORY).
 * - Accessory disconnect restores the user's prior explicit choice when one exists.
 * - [RouteProposal.SystemRouteChanged] is taken as the user's choice while the picker is open and
 *   syncs the intent only while picker is closed and no stronger origin is active.
 */
internal object RouteResolver {

    fun resolve(
        current: RouteIntent,
        proposal: RouteProposal,
        environment: RouteEnvironment,
    ): RouteIntent = when (proposal) {
        // Explicit user selection always wins.
        is RouteProposal.UserTapped ->
            RouteIntent(proposal.route, RouteOrigin.USER_CHOICE)

        // A new accessory connected: treat as implicit user choice.
        is RouteProposal.AccessoryConnected ->
            RouteIntent(proposal.route, RouteOrigin.USER_CHOICE)

        // Accessory disconnected: restore prior explicit user choice when available.
        is RouteProposal.AccessoryDisconnected -> {
            val preAccessory = environment.preAccessoryIntent
            // Origins are compared by their order. A pre-accessory intent that was only
            // SYSTEM_DEFAULT is not treated as an explicit choice, so it is not restored.
            if (preAccessory != null && preAccessory.origin > RouteOrigin.SYSTEM_DEFAULT) {
                preAccessory
            } else if (current.origin >= RouteOrigin.USER_CHOICE &&
                (current.route == AudioRoute.EARPIECE || current.route == AudioRoute.SPEAKER)
            ) {
                // Keeps an explicit earpiece or speaker choice. An accessory route falls through
                // even with a strong origin, because that accessory is gone.
                current
            } else {
                // Uses environment.callHasVideo because this proposal carries no video flag.
                RouteIntent(
                    systemDefaultRoute(
                        hasVideo = environment.callHasVideo,
                        deviceHasEarpiece = environment.deviceHasEarpiece,
                    ),
                    RouteOrigin.CALL_POLICY,
                )
            }
        }

        // Video became active: force speaker unless user or accessory won.
        is RouteProposal.VideoBecameActive ->
            if (current.origin < RouteOrigin.USER_CHOICE && !environment.hasAccessoryConnected) {
                // Only weaker origins are overridden, and only with no accessory.
                RouteIntent(AudioRoute.SPEAKER, RouteOrigin.CALL_POLICY)
            } else {
                current
            }

        // Call started: seed the intent from environment and startup defaults.
        is RouteProposal.CallStarted -> {
            // Copied to a local so the null check smart-casts it.
            val observedAccessoryRoute = environment.observedAccessoryRoute
            if (environment.hasAccessoryConnected && observedAccessoryRoute != null) {
                // The accessory is used only if a route was actually observed. Being connected
                // alone falls back to the call default.
                RouteIntent(observedAccessoryRoute, RouteOrigin.PRE_EXISTING_ACCESSORY)
            } else {
                RouteIntent(
                    systemDefaultRoute(
                        hasVideo = proposal.hasVideo,
                        deviceHasEarpiece = environment.deviceHasEarpiece,
                    ),
                    RouteOrigin.CALL_POLICY,
                )
            }
        }

        is RouteProposal.CallEnded -> RouteIntent.INITIAL

        // Lifecycle events: intent does not change; output will be re-resolved.
        is RouteProposal.CallResumed,
        is RouteProposal.AudioIORestarted,
        -> current

        // System route change: user's pick while picker is open, otherwise only apply when quiet.
        is RouteProposal.SystemRouteChanged -> when {
            // An open picker overrides any origin, including one stronger than USER_CHOICE.
            environment.pickerIsOpen -> RouteIntent(proposal.route, RouteOrigin.USER_CHOICE)
            // Any origin above SYSTEM_DEFAULT blocks a system sync.
            current.origin > RouteOrigin.SYSTEM_DEFAULT -> current
            else -> RouteIntent(proposal.route, RouteOrigin.SYSTEM_DEFAULT)
        }
    }

    // Speaker for video calls or devices without an earpiece, earpiece otherwise.
    private fun systemDefaultRoute(hasVideo: Boolean, deviceHasEarpiece: Boolean): AudioRoute =
        if (!deviceHasEarpiece) {
            // No earpiece means speaker even when audio-only, e.g. hasVideo=false,
            // deviceHasEarpiece=false gives SPEAKER.
            AudioRoute.SPEAKER
        } else if (hasVideo) {
            AudioRoute.SPEAKER
        } else {
            AudioRoute.EARPIECE
        }
}
