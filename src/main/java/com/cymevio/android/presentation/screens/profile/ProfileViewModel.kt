/*
 * Loads the local identity once when the view model is created, then tracks username edits and
 * saves in a single MutableStateFlow that the screen collects. The load fills every field in one
 * update; the edit and save paths then touch only the username, status and saving flags. Saves run
 * in viewModelScope and write the trimmed name back into state on success. Both coroutines rethrow
 * cancellation, so clearing the view model stops the work without recording an error.
 */
package com.cymevio.android.presentation.screens.profile

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val TAG = "ProfileVM"

/**
 * Shows the local identity (instance id, public key, user hash, contact code) and edits the
 * username through [UserRepository.updateUsername].
 */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val userPreferencesRepository: UserPreferencesRepository
) : ViewModel() {

    /**
     * The state starts in loading so the first frame, drawn before loadProfile finishes, is not
     * mistaken for a loaded empty profile.
     */
    private val _uiState = MutableStateFlow(ProfileUiState(isLoading = true))
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        loadProfile()
    }

    private fun loadProfile() {
        viewModelScope.launch {
            try {
                // first() takes a single snapshot, so later changes to the preferences do not
                // reach this screen.
                val prefs = userPreferencesRepository.userPreferences.first()
                // The repository's current user wins; the stored preference name is used only when
                // there is no current user. Both username and editedUsername get this value, so
                // the field starts equal to the saved name.
                val username = userRepository.getCurrentUser()?.username ?: prefs.username
                _uiState.update {
                    it.copy(
                        username = username,
                        editedUsername = username,
                        instanceId = prefs.instanceId,
                        publicKey = prefs.publicKey,
                        userHash = prefs.userHash,
                        friendCode = prefs.userCode,
                        isLoading = false
                    )
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps cancellation from the cleared scope from falling into the
                // generic handler below and being shown as a load failure.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load profile: ${e.message}")
                _uiState.update { it.copy(isLoading = false, error = "Failed to load profile") }
            }
        }
    }

    fun onUsernameChanged(value: String) {
        // Every keystroke clears saveSuccess and error, so a stale status line disappears as soon
        // as the user types again.
        _uiState.update { it.copy(editedUsername = value, saveSuccess = false, error = null) }
    }

    /** Saves the trimmed username; a blank name is refused. */
    fun saveUsername() {
        val state = _uiState.value
        // The trimmed text is what gets stored. For example, "  abc " is saved as "abc" and
        // becomes both username and editedUsername.
        val newName = state.editedUsername.trim()
        // These guards repeat the button's enabled condition, so calls made while a save is
        // running return here.
        if (!state.hasChanges || state.isSaving) return
        // Input made only of spaces trims to empty, so it sets an error and no save is started.
        if (newName.isEmpty()) {
            _uiState.update { it.copy(error = "Username cannot be empty") }
            return
        }
        // isSaving is set synchronously before the launch, so a second call made in the same frame
        // stops at the guard above.
        _uiState.update { it.copy(isSaving = true, error = null) }
        viewModelScope.launch {
            try {
                userRepository.updateUsername(newName)
                _uiState.update {
                    it.copy(username = newName, editedUsername = newName, isSaving = false, saveSuccess = true)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The repository's message is shown if it has one, otherwise a fixed text.
                // editedUsername is left as it was so the user can retry.
                _uiState.update { it.copy(isSaving = false, error = e.message ?: "Failed to save username") }
            }
        }
    }
}
