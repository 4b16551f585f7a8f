/*
 * Enumerates the three kinds of message that the domain model distinguishes.
 */
package com.cymevio.android.domain.model

enum class MessageType {
    TEXT,
    FILE,
    HELLO
}
