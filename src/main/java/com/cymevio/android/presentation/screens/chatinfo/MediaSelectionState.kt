/*
 * Tracks the shared-media tab, selection mode and selected files keyed by path, starting on ALL
 * with nothing selected.
 */
package com.cymevio.android.presentation.screens.chatinfo

import com.cymevio.android.presentation.components.SharedMediaTab

data class MediaSelectionState(
    val selectedTab: SharedMediaTab = SharedMediaTab.ALL,
    val isSelectionMode: Boolean = false,
    val selectedFilePaths: Set<String> = emptySet(),
)
