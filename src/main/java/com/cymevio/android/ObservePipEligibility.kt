package com.cymevio.android

/**
 * Recomputes the PiP params whenever [CallManager.pipEligibility] emits.
 */
internal suspend fun CallActivity.observePipEligibility() {
    // The emitted value is unused; each emission triggers one recomputation.
    callManager.pipEligibility.collect {
        updatePipParams()
    }
}
