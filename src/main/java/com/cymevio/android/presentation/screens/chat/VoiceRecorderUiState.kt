package com.cymevio.android.presentation.screens.chat

import com.cymevio.android.domain.model.MediaLocation

/** UI state model for voice recording controls. */
data class VoiceRecorderUiState(
    val isRecording: Boolean = false,
    val hasRecording: Boolean = false,
    val recordingTimeMs: Long = 0,
    val recordedFileLocation: MediaLocation? = null,
    val permissionDenied: Boolean = false,
    val currentLevel: Float = 0f,
    val error: String? = null,
)
