/*
 * Publishes each received payload twice: first as raw bytes with its binary flag, then decoded as
 * UTF-8 text whatever that flag says.
 */
package com.cymevio.android.service.webrtc

import kotlin.text.Charsets
import org.webrtc.DataChannel

internal suspend fun WebRTCClientImpl.emitDataChannelMessage(bytes: ByteArray, buffer: DataChannel.Buffer) {
    _dataChannelData.emit(DataChannelMessage(data = bytes, isBinary = buffer.binary))
    val text = bytes.toString(Charsets.UTF_8)
    _dataChannelMessages.emit(text)
}
