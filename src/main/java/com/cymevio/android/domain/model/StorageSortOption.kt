/*
 * Storage sort choices, each with a human-readable label string.
 */
package com.cymevio.android.domain.model

enum class StorageSortOption(val label: String) {
    SIZE("Size"),
    DATE("Date"),
}
