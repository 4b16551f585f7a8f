/*
 * Runs one voice-note recording session for the chat screen and publishes it as a single immutable
 * UI state flow that the screen observes while it calls the public actions. startRecording marks
 * the state as recording at once. It then launches a coroutine that asks AudioRecorder to prepare
 * and start, and on success begins a metering loop that polls amplitude and advances the elapsed
 * time. The stop, cancel, restart, send and clear paths all cancel the shared startupJob and
 * meteringJob first. Stop, cancel and clear leave the recorder untouched while a startup is still
 * in flight.
 */
package com.cymevio.android.presentation.screens.chat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.model.MediaLocation
import com.cymevio.android.domain.repository.AudioRecorder
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class VoiceRecorderViewModel @Inject constructor(
    private val audioRecorder: AudioRecorder
) : ViewModel() {

    companion object {
        private const val TAG = "VoiceRecorderVM"
        /**
         * Equals 300000 ms, which the metering loop reaches after 3000 ticks of 100 ms.
         */
        const val MAX_RECORDING_DURATION_MS = 5 * 60 * 1000L // 5 minutes
        private const val METERING_INTERVAL_MS = 100L // Waveform refresh rate
    }

    private val _uiState = MutableStateFlow(VoiceRecorderUiState())
    val uiState: StateFlow<VoiceRecorderUiState> = _uiState.asStateFlow()

    /**
     * Non-null only between a successful start and the next stop, cancel, restart, send or clear.
     */
    private var meteringJob: Job? = null
    /**
     * Set while prepareAndStart is running; its finally block clears it again.
     */
    private var startupJob: Job? = null

    fun startRecording() {
        // isRecording is already true during startup, so a second tap while the recorder is
        // preparing returns here instead of launching a second startup.
        if (_uiState.value.isRecording) return

        _uiState.update {
            it.copy(
                isRecording = true,
                permissionDenied = false,
                error = null
            )
        }

        // Elapsed time, file location and level are reset only after prepareAndStart succeeds, so
        // a failed start keeps the earlier values.
        startupJob = viewModelScope.launch {
            try {
                val location = audioRecorder.prepareAndStart()
                _uiState.update {
                    it.copy(
                        hasRecording = false,
                        recordingTimeMs = 0L,
                        recordedFileLocation = location,
                        currentLevel = 0f
                    )
                }
                startMetering()
            } catch (e: CancellationException) {
                _uiState.update { it.copy(isRecording = false) }
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start recording", e)
                audioRecorder.releaseAndDeleteFile()
                _uiState.update {
                    it.copy(
                        isRecording = false,
                        error = "Failed to start recording"
                    )
                }
            } finally {
                startupJob = null
            }
        }
    }

    fun stopRecording() {
        if (!_uiState.value.isRecording) return

        meteringJob?.cancel()
        meteringJob = null

        val activeStartupJob = startupJob
        // A startup still running means the recorder has nothing complete to stop, so only the
        // flag and level are cleared.
        if (activeStartupJob?.isActive == true) {
            // Startup is still in flight: cancel it instead of stopping the
            // recorder, so this stop does not report a completed voice note.
            activeStartupJob.cancel()
            startupJob = null
            _uiState.update { it.copy(isRecording = false, hasRecording = false, currentLevel = 0f) }
            return
        }
        startupJob = null

        val success = audioRecorder.stopRecording()
        if (success) {
            // recordedFileLocation is kept here, which is what stopRecordingAndGetLocation
            // returns.
            _uiState.update { it.copy(isRecording = false, hasRecording = true, currentLevel = 0f) }
        } else {
            // Recording failed - clean up
            audioRecorder.releaseAndDeleteFile()
            _uiState.update {
                it.copy(
                    isRecording = false,
                    hasRecording = false,
                    recordingTimeMs = 0L,
                    recordedFileLocation = null,
                    currentLevel = 0f,
                    error = "Recording failed"
                )
            }
        }
    }

    fun stopRecordingAndGetLocation(): MediaLocation? {
        // When not recording, this returns the stored location, which is null after a reset or a
        // failed stop.
        if (!_uiState.value.isRecording) return _uiState.value.recordedFileLocation

        stopRecording()
        return _uiState.value.recordedFileLocation
    }

    fun cancelRecording() {
        // This is read before cancel(), because cancelling makes isActive false right away.
        val startupWasActive = startupJob?.isActive == true
        startupJob?.cancel()
        startupJob = null
        meteringJob?.cancel()
        meteringJob = null

        // Leave the recorder alone while a prepare/start is still in flight.
        if (!startupWasActive) {
            audioRecorder.cancelRecording()
        }

        _uiState.update {
            VoiceRecorderUiState() // Full reset
        }
    }

    fun restartRecording() {
        startupJob?.cancel()
        startupJob = null
        meteringJob?.cancel()
        meteringJob = null
        // Any earlier file is deleted unconditionally before the state is cleared and a new
        // session starts.
        audioRecorder.releaseAndDeleteFile()

        _uiState.update {
            it.copy(
                isRecording = false,
                hasRecording = false,
                recordingTimeMs = 0L,
                recordedFileLocation = null,
                currentLevel = 0f,
                error = null
            )
        }

        // Immediately start fresh
        startRecording()
    }

    /**
     * The recorder is released without deleting its file, because the file has just been sent.
     */
    fun onSendComplete() {
        startupJob?.cancel()
        startupJob = null
        meteringJob?.cancel()
        meteringJob = null
        // After upload completes, release the recorder
        audioRecorder.release()

        _uiState.update {
            VoiceRecorderUiState() // Full reset
        }
    }

    fun onPermissionResult(granted: Boolean) {
        if (granted) {
            startRecording()
        } else {
            _uiState.update { it.copy(permissionDenied = true) }
        }
    }

    fun dismissPermissionAlert() {
        _uiState.update { it.copy(permissionDenied = false) }
    }

    fun onErrorDismissed() {
        _uiState.update { it.copy(error = null) }
    }

    override fun onCleared() {
        // Leave the recorder alone if a startup was still in flight.
        val startupWasActive = startupJob?.isActive == true
        // startupWasActive is captured first so the cleanup choice reflects whether a startup was
        // running.
        super.onCleared()
        meteringJob?.cancel()
        if (!startupWasActive) {
            // An unfinished recording is cancelled. A finished but unsent one has its file
            // deleted.
            if (_uiState.value.isRecording) {
                audioRecorder.cancelRecording()
            } else {
                audioRecorder.releaseAndDeleteFile()
            }
        }
    }

    private fun startMetering() {
        meteringJob = viewModelScope.launch {
            while (isActive) {
                // The wait comes before the first sample, so time advances by 100 ms per completed
                // tick.
                delay(METERING_INTERVAL_MS)

                // For example, a raw value of 16384 gives about 0.5. Out-of-range values are
                // clamped to 0 or 1.
                val rawAmplitude = audioRecorder.getAmplitude()
                // Normalize: MediaRecorder.getMaxAmplitude() returns 0-32767
                val normalizedAmplitude = (rawAmplitude.toFloat() / 32767f).coerceIn(0f, 1f)

                val state = _uiState.value
                // Time is counted in ticks, not wall-clock time, so any delay beyond 100 ms per
                // loop is not reflected.
                val newTime = (state.recordingTimeMs + METERING_INTERVAL_MS)
                    .coerceAtMost(MAX_RECORDING_DURATION_MS)
                // This writes directly instead of using update, so it copies whatever state it
                // read just above.
                _uiState.value = state.copy(
                    recordingTimeMs = newTime,
                    currentLevel = normalizedAmplitude
                )

                // Auto-stop at max duration
                if (newTime >= MAX_RECORDING_DURATION_MS) {
                    // stopRecording cancels this same job. The break ends the loop right away
                    // instead of waiting for the next isActive check.
                    stopRecording()
                    break
                }
            }
        }
    }
}
