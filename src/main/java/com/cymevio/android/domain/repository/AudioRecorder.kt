package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.MediaLocation

/**
 * Abstraction for audio recording functionality.
 */
interface AudioRecorder {

    /**
     * Prepares and starts recording audio.
     * @return Recorded file location
     */
    suspend fun prepareAndStart(): MediaLocation

    /**
     * Stops the current recording.
     * @return true if recording was successfully saved, false otherwise
     */
    fun stopRecording(): Boolean

    /**
     * Releases the recorder resources.
     * Call this when the recorder is no longer needed.
     */
    fun release()

    /**
     * Releases resources and deletes the recording file.
     */
    fun releaseAndDeleteFile()

    /**
     * Cancels the current recording without saving.
     */
    fun cancelRecording()

    /**
     * Gets the current amplitude of the recording.
     */
    fun getAmplitude(): Int
}
