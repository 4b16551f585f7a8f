package com.cymevio.android

/**
 * Enters PiP on each explicit enter-PiP request while the call is eligible to present PiP.
 * `runCatching` swallows any synchronous throw from `enterPictureInPictureMode`.
 */
internal suspend fun CallActivity.presentPipOnRequests() {
    pictureInPictureController.enterPipRequests.collect {
        // Eligibility is checked when each request arrives; requests while ineligible are dropped,
        // not queued.
        if (callManager.pipEligibility.value.canPresent) {
            runCatching { enterPictureInPictureMode(buildPipParams()) }
        }
    }
}
