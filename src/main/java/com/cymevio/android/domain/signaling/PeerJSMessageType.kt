/*
 * Pairs each PeerJS message type with its exact wire string.
 */
package com.cymevio.android.domain.signaling

enum class PeerJSMessageType(val value: String) {
    OPEN("OPEN"),
    HEARTBEAT("HEARTBEAT"),
    CANDIDATE("CANDIDATE"),
    OFFER("OFFER"),
    ANSWER("ANSWER"),
    LEAVE("LEAVE"),
    EXPIRE("EXPIRE"),
    ERROR("ERROR"),
    /**
     * Wire form is hyphenated, unlike the constant name.
     */
    ID_TAKEN("ID-TAKEN"),
    INVALID_KEY("INVALID-KEY"),
    RELAY("RELAY");

    companion object {
        /**
         * Exact, case-sensitive match; unmatched strings give null.
         */
        fun fromValue(value: String): PeerJSMessageType? =
            entries.firstOrNull { it.value == value }
    }
}
