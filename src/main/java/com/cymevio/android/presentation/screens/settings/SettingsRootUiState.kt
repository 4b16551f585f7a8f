/*
 * Immutable settings root state tracking reset, sign-out and diagnostics-launch progress, an
 * optional error, easter-egg eligibility, and an optional pending auditor report preparation,
 * defaulting to false or null.
 */
package com.cymevio.android.presentation.screens.settings

import com.cymevio.android.service.auditor.AuditorReportPreparation

data class SettingsRootUiState(
    val isResetting: Boolean = false,
    val isSignedOut: Boolean = false,
    val error: String? = null,
    val isEasterEggEligible: Boolean = false,
    val pendingReport: AuditorReportPreparation? = null,
    val isLaunchingDiagnostics: Boolean = false
)
