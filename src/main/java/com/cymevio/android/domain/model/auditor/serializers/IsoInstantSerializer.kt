package com.cymevio.android.domain.model.auditor.serializers

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for [Instant] as an ISO 8601 string with second precision
 * (e.g. "2026-04-12T14:30:00Z").
 *
 * The value is truncated to seconds on encode.
 *
 * Deserialization uses [Instant.parse], which also accepts a fractional
 * seconds part.
 */
object IsoInstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("IsoInstant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        // Sub-second precision is lost on a round trip: 14:30:00.999Z is written as 14:30:00Z.
        val truncated = value.truncatedTo(ChronoUnit.SECONDS)
        encoder.encodeString(DateTimeFormatter.ISO_INSTANT.format(truncated))
    }

    /**
     * Malformed text throws DateTimeParseException instead of yielding a default.
     */
    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
