/*
 * Shared JSON config: unknown keys ignored; nulls and default values not encoded.
 */
package com.cymevio.android.data.remote.signaling

import kotlinx.serialization.json.Json

val signalingJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = false
}
