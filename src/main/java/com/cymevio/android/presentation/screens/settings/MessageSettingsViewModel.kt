package com.cymevio.android.presentation.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cymevio.android.domain.model.UserPreferences
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.service.messaging.MessageCleanupService

import java.util.concurrent.CancellationException

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the Message Settings screen.
 *
 * Observes message-related preferences ([UserPreferences.returnKeySends] and
 * [UserPreferences.connectionLifetime]) and delegates writes to [UserPreferencesRepository].
 */
@HiltViewModel
class MessageSettingsViewModel @Inject constructor(
    private val userPreferencesRepository: UserPreferencesRepository,
    private val messageCleanupService: MessageCleanupService,
) : ViewModel() {

    private val _uiState = MutableStateFlow(MessageSettingsUiState())
    val uiState: StateFlow<MessageSettingsUiState> = _uiState.asStateFlow()

    init {
        observePreferences()
    }

    /**
     * Observe persisted message preferences and project them into the UI state.
     */
    private fun observePreferences() {
        // The state keeps its default values until the first emission. After a read error,
        // collection stops and the last shown values remain.
        userPreferencesRepository.userPreferences
            .onEach { preferences: UserPreferences ->
                _uiState.update { current ->
                    current.copy(
                        returnKeySends = preferences.returnKeySends,
                        connectionLifetime = preferences.connectionLifetime
                    )
                }
            }
            .catch { /* Failure to read preferences must not crash the UI */ }
            .launchIn(viewModelScope)
    }

    /**
     * Toggle whether the Return key sends the current message. Persists the new value to
     * [UserPreferencesRepository] and mirrors it into [uiState].
     */
    fun onToggleReturnKeySends(enabled: Boolean) {
        // The UI state changes only after the write succeeds. A failed write leaves the old value
        // shown. Cancellation is rethrown so the coroutine still stops with the scope.
        viewModelScope.launch {
            try {
                userPreferencesRepository.setReturnKeySends(enabled)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@launch
            }
            try {
                _uiState.update { it.copy(returnKeySends = enabled) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Set the connection lifetime. Persists the new value, mirrors it into [uiState]
     * and runs a message cleanup.
     */
    fun onConnectionLifetimeChanged(lifetime: String) {
        // Values outside LIFETIME_OPTIONS are dropped silently: nothing is persisted, shown or
        // cleaned up.
        if (lifetime !in UserPreferences.LIFETIME_OPTIONS) return
        viewModelScope.launch {
            try {
                userPreferencesRepository.setConnectionLifetime(lifetime)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@launch
            }
            try {
                _uiState.update { it.copy(connectionLifetime = lifetime) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed state update stops here, so no cleanup runs even though the value was
                // persisted.
                return@launch
            }
            // Run a cleanup pass right away with the new lifetime.
            try {
                // Runs only after both the write and the state update succeed. A cleanup failure
                // is ignored and the new lifetime stays saved.
                messageCleanupService.cleanupNow()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }
}
