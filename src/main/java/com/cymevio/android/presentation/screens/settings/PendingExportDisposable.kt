package com.cymevio.android.presentation.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

// Clears any pending export and notifies the view model when settings leave composition
internal class PendingExportDisposable(
    private val viewModel: SettingsRootViewModel,
    private val pendingExportFile: MutableState<File?>
) : DisposableEffectResult {
    /**
     * Runs when the owning effect is disposed. The pending file is cleared before the view model
     * is notified.
     */
    override fun dispose() {
        pendingExportFile.value = null
        viewModel.onLeaveSettings()
    }
}
