package com.cymevio.android.service.webrtc.audio

/**
 * Keeps the call's [RouteIntent]: each [RouteProposal] goes through [RouteResolver] with the
 * current [RouteEnvironment], and while a call runs the result is routed by [actuator] and
 * reported to [onRouteChanged]. During a call, accessories plugged in or removed are proposed as
 * [RouteProposal.AccessoryConnected] and [RouteProposal.AccessoryDisconnected].
 */
internal class AudioRouteController(
    private val actuator: AudioRouteActuator,
    private val onRouteChanged: (RouteIntent) -> Unit,
) {
    private var intent = RouteIntent.INITIAL
    private var callActive = false
    private var callHasVideo = false
    private var preAccessoryIntent: RouteIntent? = null
    private var knownAccessories: List<AudioRoute> = emptyList()

    @Synchronized
    fun propose(proposal: RouteProposal) {
        when (proposal) {
            is RouteProposal.CallStarted -> {
                callActive = true
                callHasVideo = proposal.hasVideo
                preAccessoryIntent = null
                knownAccessories = actuator.connectedAccessories()
                actuator.setDevicesChangedListener(::onDevicesChanged)
            }
            is RouteProposal.VideoBecameActive -> callHasVideo = true
            // Remembered before the first accessory takes over, so its removal can restore it.
            is RouteProposal.AccessoryConnected -> if (preAccessoryIntent == null) preAccessoryIntent = intent
            else -> Unit
        }
        val environment = RouteEnvironment(
            callHasVideo = callHasVideo,
            deviceHasEarpiece = actuator.deviceHasEarpiece(),
            hasAccessoryConnected = actuator.connectedAccessories().isNotEmpty(),
            observedAccessoryRoute = actuator.observedAccessoryRoute(),
            preAccessoryIntent = preAccessoryIntent,
        )
        intent = RouteResolver.resolve(intent, proposal, environment)
        when (proposal) {
            is RouteProposal.AccessoryDisconnected -> preAccessoryIntent = null
            is RouteProposal.CallEnded -> {
                callActive = false
                callHasVideo = false
                preAccessoryIntent = null
                actuator.setDevicesChangedListener(null)
            }
            else -> Unit
        }
        // Lifecycle proposals keep the intent but route it again.
        if (callActive) actuator.apply(intent.route)
        onRouteChanged(intent)
    }

    /** The accessory call audio could move to now, if one is connected. */
    fun reachableAccessory(): AudioRoute? = actuator.connectedAccessories().firstOrNull()

    @Synchronized
    private fun onDevicesChanged() {
        val before = knownAccessories
        val now = actuator.connectedAccessories()
        knownAccessories = now
        if (!callActive) return
        val added = now.firstOrNull { it !in before }
        when {
            added != null -> propose(RouteProposal.AccessoryConnected(added))
            now.isEmpty() && before.isNotEmpty() -> propose(RouteProposal.AccessoryDisconnected)
            // The accessory in use went away while another stays: move to that one.
            intent.route in before && intent.route !in now -> propose(RouteProposal.AccessoryConnected(now.first()))
        }
    }
}
