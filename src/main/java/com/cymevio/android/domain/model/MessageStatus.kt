/*
 * Message states; isTerminal is true for DELIVERED, READ and FAILED, and false for SENDING and
 * SENT.
 */
package com.cymevio.android.domain.model

enum class MessageStatus {
    SENDING, SENT, DELIVERED, READ, FAILED;

    val isTerminal: Boolean get() = this == DELIVERED || this == READ || this == FAILED
}
