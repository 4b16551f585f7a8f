/*
 * Renders one contact inside a swipe-to-dismiss row by adapting the row's callbacks and flags to
 * ContactRow. The call callback takes a contact id and a video flag, so it is wrapped twice here:
 * voice calls pass false and video calls pass true. The swipe position held by dismissState is
 * reduced to a single boolean that tells ContactRow whether a swipe is under way. The remaining
 * callbacks and selection flags pass through unchanged.
 */
package com.cymevio.android.presentation.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.cymevio.android.domain.model.Contact
import com.cymevio.android.presentation.components.ContactRow

/**
 * The row-specific callbacks take no arguments, so the caller has already bound them to this
 * contact. Only onStartCall still needs the id supplied here.
 */
internal class SwipeableContactRowContent(
    private val contact: Contact,
    private val dismissState: SwipeToDismissBoxState,
    private val contactWithMessage: ContactWithLastMessage,
    private val onClick: () -> Unit,
    private val onStartCall: (String, Boolean) -> Unit,
    private val onTogglePin: () -> Unit,
    private val onToggleMute: () -> Unit,
    private val onDelete: () -> Unit,
    private val onCallUnavailable: () -> Unit,
    private val onEditCode: () -> Unit,
    private val isSelectionMode: Boolean,
    private val isLongPressMode: Boolean,
    private val isSelected: Boolean,
    private val onSelectionToggle: () -> Unit,
    private val onLongPressEnter: () -> Unit,
    private val onLongPressTap: () -> Unit,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // Reading the id once means the voice and video lambdas both start a call for the same
        // contact.
        val contactId = contact.id
        // targetValue leaves Settled once a drag passes the dismiss threshold, in either
        // direction. For example, dragging left far enough gives EndToStart and makes this true,
        // and letting the row spring back returns Settled and false.
        val isSwiped = dismissState.targetValue != SwipeToDismissBoxValue.Settled
            // fillMaxWidth makes the row span the whole swipe box, so it covers the background
            // revealed behind it during a swipe.
            ContactRow(
                                        contact = contact,
                                        unreadCount = contactWithMessage.unreadCount,
                                        onClick = onClick,
                                        onStartCall = { onStartCall(contactId, false) },
                                        onStartVideo = { onStartCall(contactId, true) },
                                        onTogglePin = onTogglePin,
                                        onToggleMute = onToggleMute,
                                        onDelete = onDelete,
                                        onCallUnavailable = onCallUnavailable,
                                        onEditCode = onEditCode,
                                        isSelectionMode = isSelectionMode,
                                        isLongPressMode = isLongPressMode,
                                        isSelected = isSelected,
                                        onSelectionToggle = onSelectionToggle,
                                        onLongPressEnter = onLongPressEnter,
                                        onLongPressTap = onLongPressTap,
                                        isSwiping = isSwiped,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
    }
}
