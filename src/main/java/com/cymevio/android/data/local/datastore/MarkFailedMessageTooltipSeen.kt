/*
 * Records that the failed-message tooltip was seen, and calling it again keeps it true.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.markFailedMessageTooltipSeen() {
    this[PreferencesKeys.HAS_SEEN_FAILED_TOOLTIP] = true
}
