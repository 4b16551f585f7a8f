/*
 * Names three recorder states: idle, recording and preview.
 */
package com.cymevio.android.presentation.screens.chat

internal enum class RecorderStatus {
    IDLE,
    RECORDING,
    PREVIEW
}
