/*
 * Exposes a current server host and a connection flag, both nullable, so callers must handle null.
 */
package com.cymevio.android.domain.signaling

interface SignalingServerProvider {
    val currentServer: String?
    val isConnected: Boolean?
}
