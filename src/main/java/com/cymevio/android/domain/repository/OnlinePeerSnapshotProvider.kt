package com.cymevio.android.domain.repository

/**
 * Provides a one-shot snapshot of the instance names currently
 * considered online.
 */
interface OnlinePeerSnapshotProvider {
    /**
     * A plain property, not a flow. Read it again to get fresh state.
     */
    val currentInstanceNames: Set<String>
}
