package com.cymevio.android.presentation.screens.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.service.lifecycle.AppLifecycleObserver
import com.cymevio.android.service.security.PanicPinService
import com.cymevio.android.service.security.PasscodeService
import com.cymevio.android.service.security.SecurityWipeService

import java.security.MessageDigest
import java.util.concurrent.CancellationException

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel for Login screen.
 * Handles passcode setup, authentication and lockout.
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val passcodeService: PasscodeService,
    private val panicPinService: PanicPinService,
    private val securityWipeService: SecurityWipeService,
    private val userRepository: UserRepository,
    private val appLifecycleObserver: AppLifecycleObserver
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    private var lockoutTimerJob: Job? = null

    private var pendingPasscodeHash: String? = null

    init {
        checkInitialState()
    }

    /**
     * Check initial state - first login or locked out.
     */
    private fun checkInitialState() {
        viewModelScope.launch {
            val hasPasscode = passcodeService.hasPasscode()
            val isLockedOut = passcodeService.isLockedOut()
            val failedAttempts = passcodeService.getFailedAttempts()

            _uiState.update {
                it.copy(
                    isFirstLogin = !hasPasscode,
                    isLockedOut = isLockedOut,
                    failedAttempts = failedAttempts
                )
            }

            // A lockout read at startup resumes its countdown here.
            if (isLockedOut) {
                startLockoutTimer()
            }
        }
    }

    /**
     * Handle passcode input change.
     */
    fun onPasscodeChanged(input: String) {
        // Input is ignored during a lockout or while a submit is in progress.
        if (_uiState.value.isLockedOut || _uiState.value.isLoading) return

        // Only allow alphanumeric characters up to 6 (case-insensitive, display as uppercase)
        val filtered = input.uppercase().filter { it in PasscodeService.ALLOWED_CHARACTERS }.take(6)
        // State must be updated before the auto-submit, because onPasscodeSubmit reads the
        // passcode from _uiState.
        _uiState.update { it.copy(passcode = filtered, errorMessage = null) }

        // Auto-submit when 6 characters entered
        if (filtered.length == 6) {
            onPasscodeSubmit()
        }
    }

    /**
     * Submit the passcode for setup, confirmation or verification.
     */
    fun onPasscodeSubmit() {
        val currentState = _uiState.value
        // isLoading blocks a second submit while one is running.
        if (currentState.isLockedOut || currentState.isLoading) return

        // This is reached by a manual submit with fewer than 6 characters.
        if (currentState.passcode.length < 6) {
            _uiState.update { it.copy(errorMessage = "Passcode must be 6 characters") }
            return
        }

        // These values are captured before launch so the handlers act on the state at submit time.
        val enteredPasscode = currentState.passcode // String for hashing/comparison
        val isFirstLogin = currentState.isFirstLogin
        val isConfirming = currentState.isConfirmingPasscode

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            try {
                if (isFirstLogin && !isConfirming) {
                    // First passcode entry
                    handleFirstPasscodeEntry(enteredPasscode)
                } else if (isFirstLogin && isConfirming) {
                    // Confirming passcode
                    handlePasscodeConfirmation(enteredPasscode)
                } else {
                    // Normal login verification
                    handlePasscodeVerification(enteredPasscode)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the coroutine instead of showing
                // the generic error below.
                throw e
            } catch (e: Exception) {
                // Any other failure clears the entry and triggers the shake, but leaves the
                // current step unchanged.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Something went wrong. Please try again.",
                        passcodeRejected = true,
                        passcode = ""
                    )
                }
            }
        }
    }

    /**
     * Clear current error message.
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * Handle first passcode entry (during setup).
     *
     * Keeps only a SHA-256 of the normalized entry for the confirmation step.
     */
    private suspend fun handleFirstPasscodeEntry(passcode: String) {
        // Check if it's a panic PIN - not allowed as passcode
        if (panicPinService.isPanicPin(passcode.toCharArray())) {
            // At setup, a passcode equal to the panic PIN is refused, because at login the panic
            // check would always win.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = "Passcode cannot match your panic PIN",
                    passcode = "",
                    passcodeRejected = true
                )
            }
            return
        }

        // Case-insensitive: uppercase before storing so comparison is canonical
        val normalized = passcode.uppercase()
        // Only the hash is kept between the two entries. It is cleared on success, mismatch, a
        // format error and onCleared.
        pendingPasscodeHash = sha256(normalized)

        _uiState.update {
            it.copy(
                isLoading = false,
                isConfirmingPasscode = true,
                passcode = ""
            )
        }
    }

    /**
     * Handle passcode confirmation.
     *
     * Compares the hash of the confirmation entry with the hash stored
     * from the first entry.
     */
    private suspend fun handlePasscodeConfirmation(passcode: String) {
        val expectedHash = pendingPasscodeHash
        // Null means no first entry is held, so the flow restarts at the first entry instead of
        // comparing against nothing.
        if (expectedHash == null) {
            // No pending first entry — start over
            _uiState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = "Session expired. Please try again.",
                    passcode = "",
                    isConfirmingPasscode = false,
                    passcodeRejected = true
                )
            }
            return
        }

        val normalizedConfirm = passcode.uppercase()
        val confirmHash = sha256(normalizedConfirm)

        if (confirmHash == expectedHash) {
            try {
                // The state passcode is already uppercase from onPasscodeChanged, so this matches
                // the hashed form.
                passcodeService.setPasscode(passcode.toCharArray())
                clearPendingPasscode()

                // Create the local user if none exists yet
                if (!userRepository.hasUser()) {
                    // A user is only created if none exists, so a repeated setup does not add a
                    // second one.
                    userRepository.createUser("User")
                }

                // Connect immediately after first setup
                appLifecycleObserver.connectNow()

                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isAuthenticated = true
                    )
                }
            } catch (e: IllegalArgumentException) {
                // An IllegalArgumentException thrown in this block drops the first entry and
                // returns to setup from the start.
                clearPendingPasscode()
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: "Invalid passcode format",
                        passcode = "",
                        isConfirmingPasscode = false,
                        passcodeRejected = true
                    )
                }
            }
        } else {
            clearPendingPasscode()
            _uiState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = "Passcodes do not match. Please try again.",
                    passcode = "",
                    isConfirmingPasscode = false,
                    passcodeRejected = true
                )
            }
        }
    }

    /**
     * Handle normal passcode verification (login).
     */
    private suspend fun handlePasscodeVerification(passcode: String) {
        // Check if it's a panic PIN
        if (panicPinService.isPanicPin(passcode.toCharArray())) {
            // The panic PIN is checked before the real passcode and returns early, so it never
            // counts as a failed attempt.
            handlePanicPinTriggered()
            return
        }

        // Verify passcode
        if (passcodeService.verifyPasscode(passcode.toCharArray())) {
            // The failure count is reset only after a verified login.
            passcodeService.resetFailedAttempts()
            appLifecycleObserver.connectNow()
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isAuthenticated = true
                )
            }
        } else {
            // The count is incremented before it is read, so the message and state show this
            // attempt.
            passcodeService.incrementFailedAttempts()
            val newFailedAttempts = passcodeService.getFailedAttempts()

            // Check if should wipe
            if (passcodeService.shouldWipe()) {
                handleSecurityWipe()
                return
            }

            val isLockedOut = passcodeService.isLockedOut()

            _uiState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = getFailedAttemptMessage(newFailedAttempts),
                    passcode = "",
                    isLockedOut = isLockedOut,
                    failedAttempts = newFailedAttempts,
                    passcodeRejected = true
                )
            }

            if (isLockedOut) {
                startLockoutTimer()
            }
        }
    }

    /**
     * Clear the pending first-passcode hash.
     */
    private fun clearPendingPasscode() {
        pendingPasscodeHash = null
    }

    /**
     * Handle panic PIN triggered.
     * Wipes all data and resets the screen as if fresh install.
     *
     * The final state update runs in NonCancellable so it is not dropped
     * if the scope gets cancelled after the wipe.
     */
    private suspend fun handlePanicPinTriggered() {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        // Wipe without triggering decoy
        securityWipeService.performSecurityWipe(killProcess = false)
        withContext(NonCancellable) {
            _uiState.update {
                // The state is replaced with fresh defaults, dropping the attempt count, lockout
                // and entered passcode.
                LoginUiState(
                    isWiped = true,
                    isFirstLogin = true
                )
            }
        }
    }

    /**
     * Handle security wipe - reset the screen as fresh install.
     *
     * The final state update runs in NonCancellable.
     */
    private suspend fun handleSecurityWipe() {
        _uiState.update { it.copy(isLoading = true, errorMessage = "Too many failed attempts. Wiping data...") }
        securityWipeService.performSecurityWipe()
        withContext(NonCancellable) {
            _uiState.update {
                LoginUiState(
                    isWiped = true,
                    isFirstLogin = true
                )
            }
        }
    }

    /**
     * Start countdown timer for lockout.
     *
     * Computes the lockout end once from the remaining seconds and counts
     * down against the wall clock.
     */
    private fun startLockoutTimer() {
        // Any previous countdown is cancelled so that two timers never write
        // lockoutRemainingSeconds at the same time.
        lockoutTimerJob?.cancel()
        lockoutTimerJob = viewModelScope.launch {
            // Pre-compute wall-clock lockout end
            val initialRemaining = passcodeService.getLockoutRemainingSeconds()
            // Zero or less from the service means the lockout has already ended, so the screen
            // unlocks without counting down.
            if (initialRemaining <= 0) {
                _uiState.update {
                    it.copy(isLockedOut = false, lockoutRemainingSeconds = 0)
                }
                return@launch
            }

            // The end time is computed once, and each tick re-reads the clock, so slow delay()
            // calls do not add up. For example, with 30 s remaining the end is now + 30000 ms; if
            // a tick wakes 1050 ms later, the display shows 28950 / 1000 = 28.
            val lockoutEndMs = System.currentTimeMillis() + (initialRemaining * 1000L)

            while (true) {
                // Long division truncates toward zero, so any fraction of a second left reads as
                // the lower whole second.
                val remaining = (lockoutEndMs - System.currentTimeMillis()) / 1000
                if (remaining <= 0) {
                    _uiState.update {
                        it.copy(isLockedOut = false, lockoutRemainingSeconds = 0)
                    }
                    break
                }
                _uiState.update { it.copy(lockoutRemainingSeconds = remaining) }
                delay(1000)
            }
        }
    }

    /**
     * Get message for failed attempt based on count.
     */
    private fun getFailedAttemptMessage(attempts: Int): String {
        // The 10 is a literal here, while the wipe itself is decided by
        // passcodeService.shouldWipe(). The warning branch comes first, so 7 attempts gives "3
        // attempts remaining" even while locked out.
        val remaining = 10 - attempts
        return when {
            remaining <= 3 -> "Incorrect passcode. $remaining ${if (remaining == 1) "attempt" else "attempts"} remaining before data wipe."
            // This is only reached when more than 3 attempts remain, i.e. at 5 or 6 attempts.
            attempts >= 5 -> "Incorrect passcode. Device locked."
            else -> "Incorrect passcode. Please try again."
        }
    }

    /**
     * Clear passcodeRejected after shake animation completes.
     */
    fun onShakeComplete() {
        _uiState.update { it.copy(passcodeRejected = false) }
    }

    private fun sha256(input: String): String {
        // A new MessageDigest is obtained per call because instances keep internal state and are
        // not thread-safe.
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // This gives lowercase hex, two characters per byte, so the result is 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    override fun onCleared() {
        super.onCleared()
        lockoutTimerJob?.cancel()
        // Drop the pending passcode hash
        clearPendingPasscode()
    }
}
