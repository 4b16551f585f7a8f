package com.cymevio.android.domain.signaling

/**
 * Connection metadata for PeerJS signaling.
 */
data class ConnectionMetadata(
    val type: String = CONNECTION_TYPE_MEDIA,
    val browser: String = BROWSER_ANDROID,
    val serialization: String = SERIALIZATION_BINARY
) {
    /**
     * Defaults pick media with binary serialization; the data and json constants exist for callers
     * overriding them.
     */
    companion object {
        // PeerJS protocol constants
        const val CONNECTION_TYPE_DATA = "data"
        const val CONNECTION_TYPE_MEDIA = "media"
        const val BROWSER_ANDROID = "Android"
        const val SERIALIZATION_BINARY = "binary"
        const val SERIALIZATION_JSON = "json"
        
        // Connection type for call control messages
        const val CALL_CONTROL_TYPE = "call-control"
    }
}
