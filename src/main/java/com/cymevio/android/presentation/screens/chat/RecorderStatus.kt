package com.cymevio.android.presentation.screens.chat

/**
 * Recorder phases: idle, actively recording, or previewing a finished recording.
 */
private enum class RecorderStatus {
    IDLE,
    RECORDING,
    PREVIEW
}
