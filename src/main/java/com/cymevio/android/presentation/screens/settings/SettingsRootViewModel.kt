/*
 * Keeps the settings screen state in one StateFlow and turns UI callbacks into updated copies of
 * it. Identity reset runs the wipe service in viewModelScope and ends in a signed-out or error
 * state; the UI clears the sign-out flag through onNavigatedToLogin. Diagnostics tap prepares a
 * report into pendingReport, and delivered, dismissed or consumed clears it. Leaving settings
 * cancels any preparing job and resets eligibility.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.service.auditor.AuditorBufferStats
import com.cymevio.android.service.auditor.AuditorReporting
import com.cymevio.android.service.security.SecurityWipeService
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class SettingsRootViewModel @Inject constructor(
    private val securityWipeService: SecurityWipeService,
    private val auditorReporting: AuditorReporting
) : ViewModel() {
    /**
     * Every change goes through update, so concurrent copies do not overwrite each other's fields.
     */
    internal val _uiState = MutableStateFlow(SettingsRootUiState())
    val uiState: StateFlow<SettingsRootUiState> = _uiState.asStateFlow()
    /**
     * Only the latest launch is held; a second tap replaces it, so onLeaveSettings cancels only
     * the newest job.
     */
    private var diagnosticsJob: Job? = null

    fun onConfirmResetIdentity() {
        _uiState.update { it.copy(isResetting = true) }
        viewModelScope.launch {
            try {
                securityWipeService.performSecurityWipe(false)
                // The sign-out state must be published even if the scope is cancelled meanwhile.
                withContext(NonCancellable) {
                    _uiState.update { it.copy(isResetting = false, isSignedOut = true) }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not turned into the "Failed to reset identity"
                // error.
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(isResetting = false, error = "Failed to reset identity") }
            }
        }
    }

    fun clearError() = _uiState.update { it.copy(error = null) }

    fun onNavigatedToLogin() = _uiState.update { it.copy(isSignedOut = false) }

    fun onShakeDetected() {
        _uiState.update { it.copy(isEasterEggEligible = true) }
    }

    fun onLeaveSettings() {
        diagnosticsJob?.cancel()
        _uiState.update {
            it.copy(isEasterEggEligible = false, pendingReport = null, isLaunchingDiagnostics = false)
        }
    }

    fun onDiagnosticsTapped() {
        _uiState.update { it.copy(isLaunchingDiagnostics = true) }
        diagnosticsJob = viewModelScope.launch {
            val report = auditorReporting.prepareReport()
            // If onLeaveSettings cancelled the job while prepareReport ran, this throws, so the
            // report it just cleared is not stored again.
            ensureActive()
            _uiState.update { it.copy(pendingReport = report) }
        }
    }

    fun onDiagnosticsLaunched() {
        _uiState.update { it.copy(isLaunchingDiagnostics = false) }
    }

    fun onDiagnosticsDelivered() {
        // The outcome is reported before the state is cleared.
        auditorReporting.reportDelivered()
        _uiState.update { it.copy(pendingReport = null, isLaunchingDiagnostics = false) }
    }

    fun onDiagnosticsDismissed() {
        auditorReporting.reportDismissed()
        _uiState.update { it.copy(pendingReport = null, isLaunchingDiagnostics = false) }
    }

    /**
     * Clears the pending report from state without reporting an outcome. Outcome reporting
     * (delivered/dismissed) goes through the dedicated callbacks.
     */
    fun onPendingReportConsumed() {
        _uiState.update { it.copy(pendingReport = null, isLaunchingDiagnostics = false) }
    }

    /**
     * Read from auditorReporting on each call rather than held in uiState, so observers get no
     * updates.
     */
    fun bufferStats(): AuditorBufferStats = auditorReporting.bufferStats()
}
