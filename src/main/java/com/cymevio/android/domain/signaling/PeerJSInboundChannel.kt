/*
 * Enum of two constants with no data or behavior attached.
 */
package com.cymevio.android.domain.signaling

enum class PeerJSInboundChannel {
    DATA_CHANNEL,
    WS_RELAY,
}
