package com.cymevio.android.domain.signaling

import kotlinx.serialization.Serializable

/** Сообщения, которые приложение посылает на PeerJS-сервер. */
@Serializable
data class PeerJSClientMessage(
    val type: String,
    val dst: String? = null,
    val payload: PeerJSPayload? = null,
)
