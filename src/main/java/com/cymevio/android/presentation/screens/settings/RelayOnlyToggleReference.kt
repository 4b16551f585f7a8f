/*
 * Binds SecuritySettingsViewModel.onToggleRelayOnly to a receiver as a one-argument Boolean
 * callback of type (Boolean) -> Any?.
 */
package com.cymevio.android.presentation.screens.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RelayOnlyToggleReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    SecuritySettingsViewModel::class.java,
    "onToggleRelayOnly",
    "onToggleRelayOnly(Z)V",
    0,
),
    (Boolean) -> Any? {
    /**
     * Each call casts the stored receiver, so a receiver of another type throws
     * ClassCastException.
     */
    override fun invoke(enabled: Boolean) {
        (this.receiver as SecuritySettingsViewModel).onToggleRelayOnly(enabled)
    }
}
