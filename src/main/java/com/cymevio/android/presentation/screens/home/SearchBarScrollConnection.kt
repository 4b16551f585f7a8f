package com.cymevio.android.presentation.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Custom NestedScrollConnection to show/hide search bar based on scroll direction.
 * Shows search bar when scrolling up, hides when scrolling down.
 */
class SearchBarScrollConnection(
    private val isSearchBarVisible: MutableState<Boolean>
) : NestedScrollConnection {

    /**
     * The minimum vertical delta per scroll event that changes visibility. For example, a delta of
     * 10 leaves the bar as it is, while 20 shows it and -20 hides it.
     */
    private val scrollThreshold = 15f

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        val delta = available.y

        when {
            // Scrolling up (delta > 0) - show search bar
            delta > scrollThreshold -> {
                isSearchBarVisible.value = true
            }
            // Scrolling down (delta < 0) - hide search bar
            delta < -scrollThreshold -> {
                isSearchBarVisible.value = false
            }
        }

        // Nothing is consumed, so the list still receives the full scroll.
        return Offset.Zero
    }
}
