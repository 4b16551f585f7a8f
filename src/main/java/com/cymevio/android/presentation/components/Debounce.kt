/*
 * Provides a composable that keeps one TapDebouncer per duration across recompositions.
 */
package com.cymevio.android.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberTapDebouncer(durationMs: Long = 1000L): TapDebouncer {
    // A new instance is created only when durationMs changes.
    return remember(durationMs) { TapDebouncer(durationMs) }
}
