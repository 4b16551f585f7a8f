/*
 * Transfer modes, each keyed by its wire string.
 */
package com.cymevio.android.domain.model

enum class TransferMode(val wireValue: String) {
    SECURE("SECURE"),
    FAST("FAST");

    companion object {
        /**
         * Unmatched values, such as lowercase "fast", fall back to SECURE.
         */
        fun fromWireValue(value: String): TransferMode =
            entries.firstOrNull { it.wireValue == value } ?: SECURE
    }
}
