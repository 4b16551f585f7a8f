/*
 * Converts VerificationOutcome to and from a one-key JSON object by hand, working on JsonElement
 * trees, so it runs only with kotlinx Json encoders and decoders. serialize picks the key from the
 * sealed case and writes an empty object as the value. For Failure, the value is instead an object
 * whose "_0" holds the FailureClass serial name. deserialize reads the whole element, demands
 * exactly one key and maps it back. Both when blocks must list the same keys, or a key that is
 * written but not read makes a round trip throw.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Custom serializer that emits the outcome as a single-entry JSON object
 * where the key is the case name and the value is the payload (or empty
 * object for cases without payload):
 * - `{"success":{}}`
 * - `{"failure":{"_0":"timeout"}}`
 * - `{"timeout":{}}`
 * - `{"abandoned":{}}`
 * - `{"circuitBreakerTripped":{}}`
 */
object VerificationOutcomeSerializer : KSerializer<VerificationOutcome> {
    /**
     * The descriptor declares no elements; both directions bypass it by writing or reading a
     * JsonElement directly.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("VerificationOutcome")

    override fun serialize(
        encoder: Encoder,
        value: VerificationOutcome,
    ) {
        // require throws IllegalArgumentException for any non-Json format, because
        // encodeJsonElement and encoder.json exist only on JsonEncoder.
        require(encoder is JsonEncoder) {
            "VerificationOutcome requires Json encoding"
        }
        val json =
            when (value) {
                is VerificationOutcome.Success ->
                    buildJsonObject { put("success", JsonObject(emptyMap())) }
                is VerificationOutcome.Abandoned ->
                    buildJsonObject { put("abandoned", JsonObject(emptyMap())) }
                is VerificationOutcome.Timeout ->
                    buildJsonObject { put("timeout", JsonObject(emptyMap())) }
                // Bare-object wire format like `Success` / `Abandoned` /
                // `Timeout` — this case carries no payload.
                is VerificationOutcome.CircuitBreakerTripped ->
                    buildJsonObject { put("circuitBreakerTripped", JsonObject(emptyMap())) }
                is VerificationOutcome.Failure ->
                    buildJsonObject {
                        put(
                            "failure",
                            buildJsonObject {
                                // The cause goes through the enclosing Json instance, so
                                // FailureClass.PEER_OFFLINE becomes "peerOffline" and the output
                                // is {"failure":{"_0":"peerOffline"}}.
                                put("_0", encoder.json.encodeToJsonElement(FailureClass.serializer(), value.cause))
                            },
                        )
                    }
            }
        encoder.encodeJsonElement(json)
    }

    override fun deserialize(decoder: Decoder): VerificationOutcome {
        require(decoder is JsonDecoder) {
            "VerificationOutcome requires Json decoding"
        }
        val obj = decoder.decodeJsonElement().jsonObject
        // singleOrNull returns null both for {} and for objects with two or more keys, so either
        // shape throws here; a non-object element has already thrown at .jsonObject above.
        val entry =
            obj.entries.singleOrNull()
                ?: throw SerializationException("VerificationOutcome must have exactly one case key")
        return when (entry.key) {
            "success" -> VerificationOutcome.Success
            "abandoned" -> VerificationOutcome.Abandoned
            "timeout" -> VerificationOutcome.Timeout
            // Bare-object wire format; any payload on the incoming side is ignored.
            "circuitBreakerTripped" -> VerificationOutcome.CircuitBreakerTripped
            "failure" -> {
                // The payload must be an object, so {"failure":"timeout"} throws here; keys other
                // than "_0" inside it are ignored.
                val inner =
                    entry.value as? JsonObject
                        ?: throw SerializationException("Expected JsonObject for 'failure' payload")
                val payload =
                    inner["_0"]
                        ?: throw SerializationException("'failure' payload missing '_0' field")
                // An unknown cause string fails inside the FailureClass decoder, not in this when.
                VerificationOutcome.Failure(
                    decoder.json.decodeFromJsonElement(FailureClass.serializer(), payload),
                )
            }
            else -> throw SerializationException("Unknown VerificationOutcome case: ${entry.key}")
        }
    }
}
