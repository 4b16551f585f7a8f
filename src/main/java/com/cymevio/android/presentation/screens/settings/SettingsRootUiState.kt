package com.cymevio.android.presentation.screens.settings

import com.cymevio.android.service.auditor.AuditorReportPreparation

/**
 * Defaults: flags false, pendingReport null; vals, so updates create a copy.
 */
data class SettingsRootUiState(
    val isWiping: Boolean = false,
    val shouldNavigateToLogin: Boolean = false,
    val error: String? = null,
    val diagnosticsRevealed: Boolean = false,
    val pendingReport: AuditorReportPreparation? = null,
    val isPreparingDiagnostics: Boolean = false
)
