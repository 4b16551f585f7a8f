package com.cymevio.android.domain.signaling

import kotlinx.serialization.Serializable

/**
 * Сообщения, которые приходят с PeerJS-сервера.
 * Discriminator `type` хранится строкой; неизвестные типы дают null в messageType().
 */
@Serializable
data class PeerJSServerMessage(
    val type: String,
    val src: String? = null,
    val dst: String? = null,
    val payload: PeerJSPayload? = null,
) {
    /**
     * Resolved per call, so unrecognised type strings still deserialize and simply map to null.
     */
    fun messageType(): PeerJSMessageType? = PeerJSMessageType.fromValue(type)
}
