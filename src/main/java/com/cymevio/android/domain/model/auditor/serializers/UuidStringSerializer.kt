/*
 * Writes UUID as an uppercase string and reads it back with UUID.fromString, so a round trip
 * yields an equal UUID whatever the input case.
 */
package com.cymevio.android.domain.model.auditor.serializers

import java.util.Locale
import java.util.UUID

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for [UUID] as an uppercase canonical 8-4-4-4-12 string.
 *
 * Lowercase variants are accepted on deserialize via [UUID.fromString].
 */
object UuidStringSerializer : KSerializer<UUID> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("UuidString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: UUID) {
        // Locale.ROOT keeps the uppercasing of the hex letters independent of the device locale,
        // e.g. "a1b2…" becomes "A1B2…".
        encoder.encodeString(value.toString().uppercase(Locale.ROOT))
    }

    /**
     * A malformed string throws IllegalArgumentException from UUID.fromString.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}
