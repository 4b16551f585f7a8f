package com.cymevio.android.domain.repository

import kotlinx.coroutines.flow.StateFlow

/**
 * Provides network health state.
 */
interface NetworkHealthProvider {
    /**
     * A StateFlow always holds a current value, so readers see health immediately.
     */
    val isHealthy: StateFlow<Boolean>
}
