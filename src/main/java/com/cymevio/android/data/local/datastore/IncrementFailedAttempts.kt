/*
 * Increments the stored failed-attempt count and returns the new value through newCount.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.jvm.internal.Ref

internal fun MutablePreferences.incrementFailedAttempts(newCount: Ref.IntRef) {
    // A missing count reads as 0, so the first failure stores 1.
    val currentCount = this[PreferencesKeys.FAILED_ATTEMPTS] ?: 0
    newCount.element = currentCount + 1
    this[PreferencesKeys.FAILED_ATTEMPTS] = newCount.element
}
