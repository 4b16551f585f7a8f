/*
 * Shared JSON settings, plus a helper that rebuilds a JSON tree with every object's keys in sorted
 * order.
 */
package com.cymevio.android.service.auditor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Output is pretty-printed with a two-space indent, and default values and null properties are
 * left out.
 */
val auditorJson = Json {
    prettyPrint = true
    prettyPrintIndent = "  "
    encodeDefaults = false
    explicitNulls = false
}

/**
 * Recurses into arrays and objects, so nested keys are sorted too; for example,
 * {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}. The order holds because associate
 * builds an insertion-ordered map.
 */
fun JsonElement.sortedKeys(): JsonElement {
    return when (this) {
        is JsonObject -> JsonObject(
            entries
                .sortedBy { it.key }
                .associate { (key, value) -> key to value.sortedKeys() },
        )

        is JsonArray -> JsonArray(map { it.sortedKeys() })
        is JsonPrimitive -> this
    }
}
