/*
 * Keeps the account settings screen state in sync with stored user preferences and runs the
 * share-credentials confirmation dialog. Collection starts in init and lasts for the life of
 * viewModelScope. The share actions only read or change the state flow.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.model.UserPreferences
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.util.InstanceCode
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

@HiltViewModel
class AccountSettingsViewModel @Inject constructor(
    private val userPreferencesRepository: UserPreferencesRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AccountSettingsUiState())
    val uiState: StateFlow<AccountSettingsUiState> = _uiState.asStateFlow()

    init {
        loadUserData()
    }

    /**
     * Each emission overwrites only instanceId and userHash, so the other fields and the dialog
     * flag stay as they are. A repository error stops the collection and leaves the last state in
     * place.
     */
    private fun loadUserData() {
        userPreferencesRepository.userPreferences
            .onEach { prefs: UserPreferences ->
                _uiState.update {
                    it.copy(
                        instanceId = prefs.instanceId,
                        userHash = prefs.userHash,
                    )
                }
            }
            .catch { /* silently handle errors in settings */ }
            .launchIn(viewModelScope)
    }

    fun onShareCredentials() {
        val state = _uiState.value
        // The dialog opens only when the stored hash has exactly InstanceCode.USER_HASH_LENGTH
        // characters; otherwise the call does nothing.
        if (state.userHash.length == InstanceCode.USER_HASH_LENGTH) {
            _uiState.update { it.copy(showShareConfirmation = true) }
        }
    }

    /**
     * Confirming and dismissing both clear the flag in the same way.
     */
    fun onConfirmShare() {
        _uiState.update { it.copy(showShareConfirmation = false) }
    }

    fun onDismissShareConfirmation() {
        _uiState.update { it.copy(showShareConfirmation = false) }
    }
}
