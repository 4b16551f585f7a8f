/*
 * Direction of a message, either INCOMING or OUTGOING.
 */
package com.cymevio.android.domain.model

enum class MessageDirection { INCOMING, OUTGOING }
