/*
 * Declares burn-on-read triggers, by contact or by message with a read time, and a
 * per-conversation expiry sweep.
 */
package com.cymevio.android.domain.repository

interface MessageExpirationProvider {
    suspend fun triggerBurnOnReadForContacts(contactIds: List<String>)
    suspend fun triggerBurnOnReadForMessages(messageIds: List<String>, readAtMs: Long)
    suspend fun sweepForConversation(contactId: String)
}
