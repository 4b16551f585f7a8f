/*
 * Maps each preferences update to the chosen image quality when compression is on, and to null
 * when it is off.
 */
package com.cymevio.android.presentation.screens.chat

import com.cymevio.android.domain.model.UserPreferences
import kotlinx.coroutines.flow.FlowCollector

internal class ImageQualityCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        collector.emit(if (value.compressImages) value.imageQuality else null)
    }
}
