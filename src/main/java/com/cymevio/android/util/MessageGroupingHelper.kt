/*
 * Derives chat bubble layout from neighboring messages: consecutive messages sharing a direction
 * form a group, and a missing neighbor always counts as a group boundary.
 */
package com.cymevio.android.util

import com.cymevio.android.domain.model.ChatMessage

object MessageGroupingHelper {

    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    private const val TIMESTAMP_GAP_MS = 15L * 60 * 1000
    const val BUBBLE_SPACING_DP = 4
    const val BUBBLE_GROUP_SPACING_DP = 16

    fun isFirstInGroup(message: ChatMessage, previousMessage: ChatMessage?): Boolean {
        if (previousMessage == null) return true
        return message.direction != previousMessage.direction
    }

    fun isLastInGroup(message: ChatMessage, nextMessage: ChatMessage?): Boolean {
        if (nextMessage == null) return true
        return message.direction != nextMessage.direction
    }

    fun shouldShowTimestamp(message: ChatMessage, previousMessage: ChatMessage?): Boolean {
        if (previousMessage == null) return true
        // A gap of exactly 900000 ms shows the timestamp; negative gaps from out-of-order times
        // never do.
        return message.timestamp - previousMessage.timestamp >= TIMESTAMP_GAP_MS
    }

    fun messagePaddingDp(message: ChatMessage, previousMessage: ChatMessage?): Int {
        // The first message gets no top padding; later ones get 4 dp inside a group, 16 dp after a
        // direction change.
        if (previousMessage == null) return 0
        return if (message.direction == previousMessage.direction)
            BUBBLE_SPACING_DP
        else
            BUBBLE_GROUP_SPACING_DP
    }
}
