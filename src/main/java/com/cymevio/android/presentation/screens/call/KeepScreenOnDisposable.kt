/*
 * Clears the keep-screen-on flag from the given window when the Compose effect is disposed, doing
 * nothing for a null window.
 */
package com.cymevio.android.presentation.screens.call

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(private val window: Window?) : DisposableEffectResult {

    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
