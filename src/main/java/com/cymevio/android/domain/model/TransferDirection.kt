/*
 * Marks a transfer as either sending or receiving.
 */
package com.cymevio.android.domain.model

enum class TransferDirection {
    SEND,
    RECEIVE,
}
