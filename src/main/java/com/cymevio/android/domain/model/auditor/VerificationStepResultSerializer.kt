/*
 * Converts VerificationStepResult to and from a JSON object whose single key names the case, with
 * Failed nesting its cause under "_0". serialize builds the whole JsonObject tree and writes it as
 * one element. deserialize reads one element, takes its only entry and dispatches on the key. Both
 * directions work only with the Json format.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.KSerializer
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
 * Encodes each case as a single-key JSON object:
 * `{"ok":{}}`, `{"skipped":{}}` or `{"failed":{"_0":<cause>}}`.
 */
object VerificationStepResultSerializer : KSerializer<VerificationStepResult> {
    /**
     * The descriptor declares no elements, so the wire shape comes from the JsonElement built in
     * serialize and not from this descriptor.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("VerificationStepResult")

    override fun serialize(encoder: Encoder, value: VerificationStepResult) {
        // Any non-Json encoder fails here with IllegalArgumentException, because the JsonElement
        // calls below need JsonEncoder.
        require(encoder is JsonEncoder) { "VerificationStepResult requires Json encoding" }
        val obj = when (value) {
            VerificationStepResult.Ok -> buildJsonObject { put("ok", buildJsonObject {}) }
            VerificationStepResult.Skipped -> buildJsonObject { put("skipped", buildJsonObject {}) }
            is VerificationStepResult.Failed -> buildJsonObject {
                // The cause is encoded with the encoder's own Json instance, so that instance's
                // configuration also governs the nested value.
                put("failed", buildJsonObject { put("_0", encoder.json.encodeToJsonElement(FailureClass.serializer(), value.cause)) })
            }
        }
        encoder.encodeJsonElement(obj)
    }

    override fun deserialize(decoder: Decoder): VerificationStepResult {
        require(decoder is JsonDecoder) { "VerificationStepResult requires Json decoding" }
        // jsonObject throws if the element is not an object, so a bare string such as "ok" is
        // rejected.
        val obj = decoder.decodeJsonElement().jsonObject
        // singleOrNull gives null for an empty object and for several keys, so both {} and
        // {"ok":{},"skipped":{}} throw.
        val (caseName, payload) = obj.entries.singleOrNull()
            ?: throw kotlinx.serialization.SerializationException(
                "VerificationStepResult must have exactly one case key"
            )
        // The payloads of ok and skipped are never read, so {"ok":5} still decodes as Ok.
        return when (caseName) {
            "ok" -> VerificationStepResult.Ok
            "skipped" -> VerificationStepResult.Skipped
            "failed" -> {
                val payloadObj = payload as? JsonObject
                    ?: throw kotlinx.serialization.SerializationException("Expected JsonObject for 'failed' payload")
                val causeJson = payloadObj["_0"]
                    ?: throw kotlinx.serialization.SerializationException("'failed' payload missing '_0' field")
                VerificationStepResult.Failed(
                    decoder.json.decodeFromJsonElement(FailureClass.serializer(), causeJson)
                )
            }
            else -> throw kotlinx.serialization.SerializationException(
                "Unknown VerificationStepResult case: $caseName"
            )
        }
    }
}
