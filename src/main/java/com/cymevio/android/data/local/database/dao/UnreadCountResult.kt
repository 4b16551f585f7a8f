/*
 * Holds a count for one contact id.
 */
package com.cymevio.android.data.local.database.dao

data class UnreadCountResult(
    val contactId: String,
    val count: Int
)
