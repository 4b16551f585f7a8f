package com.cymevio.android.presentation.screens.chatinfo

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Runs on both pause and leaving composition; the block is empty.
 */
internal fun LifecycleResumePauseEffectScope.ChatInfoScreenPauseOrDisposeEffect(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose {
        // Nothing to release when the screen pauses or leaves composition.
    }
