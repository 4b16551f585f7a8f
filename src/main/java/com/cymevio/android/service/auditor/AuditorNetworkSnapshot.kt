/*
 * Gives the current network state as an AuditorNetworkState.
 */
package com.cymevio.android.service.auditor

import com.cymevio.android.domain.model.auditor.AuditorNetworkState

interface AuditorNetworkSnapshot {
    fun current(): AuditorNetworkState
}
