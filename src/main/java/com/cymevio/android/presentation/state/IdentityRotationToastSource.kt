package com.cymevio.android.presentation.state

import kotlinx.coroutines.flow.SharedFlow

/**
 * Collector-side accessor for identity-rotation toasts, so consumers can
 * depend on this interface instead of the concrete coordinator.
 */
interface IdentityRotationToastSource {
    /**
     * Hot flow without replay: collectors see only toasts emitted after they subscribe.
     */
    val toastEvents: SharedFlow<IdentityRotationToast>
}
