/*
 * A cold flow that turns preferences updates into the nullable image-quality setting, which it
 * derives through an image-quality collector on each collection.
 */
package com.cymevio.android.presentation.screens.chat

import com.cymevio.android.domain.model.UserPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ImageQualityFlow(
    private val upstream: Flow<UserPreferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ImageQualityCollector(collector))
    }
}
