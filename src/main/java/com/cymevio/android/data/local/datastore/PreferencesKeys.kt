/*
 * Declares the typed keys under which identity data, security counters and settings are read and
 * written in a Jetpack DataStore Preferences store; each key pairs a stored name with a value
 * type.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object PreferencesKeys {
    val INSTANCE_ID = stringPreferencesKey("instance_id")
    val USER_CODE = stringPreferencesKey("user_code")

    val USERNAME = stringPreferencesKey("username")
    val USER_HASH = stringPreferencesKey("user_hash")
    val PUBLIC_KEY = stringPreferencesKey("public_key")

    val KEYSTORE_ALIAS = stringPreferencesKey("keystore_alias")

    // Security
    val LOGIN_CODE_HASH = stringPreferencesKey("login_code_hash")
    val FAILED_ATTEMPTS = intPreferencesKey("failed_attempts")
    /**
     * Changing a key's type while keeping its stored name would clash with values already saved
     * under that name.
     */
    val LOCKOUT_END_TIME = longPreferencesKey("lockout_end_time")
    val PANIC_PIN_HASH = stringPreferencesKey("panic_pin_hash")
    val PANIC_PIN_ENABLED = booleanPreferencesKey("panic_pin_enabled")

    // Settings
    val RETURN_KEY_SENDS = booleanPreferencesKey("return_key_sends")
    val CODE_EXPIRATION_DATE = longPreferencesKey("code_expiration_date")
    /**
     * This stored name is camelCase, unlike its neighbours; renaming it to match would leave
     * values saved under the old name unread.
     */
    val CODE_VERIFICATION_USE_COUNT = intPreferencesKey("codeVerificationUseCount")

    /**
     * These four keys repeat the types of USER_CODE, USER_HASH, CODE_EXPIRATION_DATE and
     * CODE_VERIFICATION_USE_COUNT, giving a second set of slots.
     */
    val PREVIOUS_USER_CODE = stringPreferencesKey("previous_user_code")
    val PREVIOUS_USER_HASH = stringPreferencesKey("previous_user_hash")
    val PREVIOUS_CODE_EXPIRATION = longPreferencesKey("previous_code_expiration")
    val PREVIOUS_CODE_VERIFICATION_USE_COUNT = intPreferencesKey("previous_code_verification_use_count")

    val CONNECTION_LIFETIME = stringPreferencesKey("connection_lifetime")
    val MESSAGE_EXPIRATION_MODE = intPreferencesKey("message_expiration_mode")
    val MESSAGE_EXPIRATION_DURATION = doublePreferencesKey("message_expiration_duration")
    val FORCE_RELAY_ONLY = booleanPreferencesKey("force_relay_only")
    val COMPRESS_IMAGES = booleanPreferencesKey("compress_images")
    val IMAGE_QUALITY = stringPreferencesKey("image_quality")
    val CHUNK_SIZE = intPreferencesKey("chunk_size")
    val SEARCH_PROVIDER = stringPreferencesKey("search_provider")
    /**
     * DataStore matches on the string, not the constant's name, so only the string must stay
     * fixed.
     */
    val HAS_SEEN_FAILED_TOOLTIP = booleanPreferencesKey("has_seen_failed_msg_tooltip")
}
