/*
 * Renders one Home contact as a Row whose content and gestures follow the selection state passed
 * in by the caller. isSelecting merges selection mode and long-press mode, and while it holds the
 * row shows a SelectionMark, hides the call buttons and the unverified warning, and drops the
 * long-press handler. The subtitle and warning button derive from contact.trustDisplayState, while
 * RowCallButtons takes its enabled and toast behavior from ContactCallAvailability. ContactAvatar,
 * SelectionMark and UnreadBadge are small helpers drawn with the same prvcColors palette.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.R
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.ContactCallAvailability
import com.cymevio.android.domain.model.TrustDisplayState
import com.cymevio.android.presentation.theme.ChatDesign
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors

/**
 * One contact of the Home list: avatar, name with pinned and muted marks, a trust or presence
 * line, the unread badge and the voice and video call buttons.
 *
 * A tap opens the chat, or toggles the contact while a selection is running (selection mode or
 * long-press mode); a long press starts long-press mode. A contact that is not verified gets a
 * warning button that opens the Edit Contact sheet. Pin, mute, delete and edit are also offered
 * as accessibility actions, since the list reaches them by swiping. While [isSwiping] the row
 * takes no taps, so letting go of a swipe does not also open the chat.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContactRow(
    contact: Contact,
    unreadCount: Int,
    onClick: () -> Unit,
    onStartCall: () -> Unit,
    onStartVideo: () -> Unit,
    onTogglePin: () -> Unit,
    onToggleMute: () -> Unit,
    onDelete: () -> Unit,
    onCallUnavailable: () -> Unit,
    onEditCode: () -> Unit,
    isSelectionMode: Boolean,
    isLongPressMode: Boolean,
    isSelected: Boolean,
    onSelectionToggle: () -> Unit,
    onLongPressEnter: () -> Unit,
    onLongPressTap: () -> Unit,
    isSwiping: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.prvcColors
    // True when either mode is on; for example isSelectionMode false with isLongPressMode true
    // still counts as selecting, so the call buttons disappear.
    val isSelecting = isSelectionMode || isLongPressMode
    val trust = contact.trustDisplayState

    // Labels are read here, outside the semantics block, because stringResource is composable and
    // that block is not; the pin and mute labels double as icon descriptions below.
    val pinLabel = stringResource(R.string.longpress_pin)
    val muteLabel = stringResource(R.string.longpress_mute)
    val deleteLabel = stringResource(R.string.delete_contact)
    val editLabel = stringResource(R.string.edit_contact_sheet_title_edit)

    // Padding before clip leaves a 10 by 4 dp gap around the rounded card; clip precedes
    // background and combinedClickable so the fill and ripple stay inside the 22 dp corners; the
    // last padding spaces the content inside the card.
    Row(
        modifier = modifier
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(if (isSelected) colors.cardGlassActive else colors.cardGlass)
            .combinedClickable(
                enabled = !isSwiping,
                onClick = {
                    // Long-press mode is checked first; the two modes never hold together.
                    when {
                        // A tap in long-press mode goes to onLongPressTap, not onSelectionToggle,
                        // so the caller decides what a tap means in that mode.
                        isLongPressMode -> onLongPressTap()
                        isSelectionMode -> onSelectionToggle()
                        else -> onClick()
                    }
                },
                // A long press only starts a selection; during one it does nothing.
                onLongClick = if (isSelecting) null else onLongPressEnter
            )
            .semantics {
                // Each action returns true to report it was handled; all four are added on every
                // row whatever its pinned or muted state, so the pin and mute labels name the
                // toggle, not the current state.
                customActions = listOf(
                    CustomAccessibilityAction(pinLabel) { onTogglePin(); true },
                    CustomAccessibilityAction(muteLabel) { onToggleMute(); true },
                    CustomAccessibilityAction(deleteLabel) { onDelete(); true },
                    CustomAccessibilityAction(editLabel) { onEditCode(); true },
                )
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isSelecting) {
            SelectionMark(isSelected)
        }
        ContactAvatar(contact.displayName)

        // weight(1f) gives the text column the width left after the avatar, badge and buttons, so
        // a long name shrinks here rather than pushing the buttons off.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight with fill = false lets a short name take only its own width, keeping the
                // pin and mute icons right after it, while a long name is capped and ellipsized so
                // the icons stay visible.
                Text(
                    text = contact.displayName,
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = if (unreadCount > 0) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (contact.isPinned) {
                    Icon(
                        painter = painterResource(R.drawable.ic_pin),
                        contentDescription = pinLabel,
                        modifier = Modifier.size(14.dp),
                        tint = colors.textSecondary
                    )
                }
                if (contact.isMuted) {
                    Icon(
                        painter = painterResource(R.drawable.ic_volume_cross),
                        contentDescription = muteLabel,
                        modifier = Modifier.size(14.dp),
                        tint = colors.textSecondary
                    )
                }
            }
            // A failed check outranks everything; a verified contact shows its presence instead.
            val (subtitle, subtitleColor) = when (trust) {
                // The when lists the three states with no else, so adding a TrustDisplayState
                // value stops compilation until this mapping handles it.
                TrustDisplayState.FAILED ->
                    stringResource(R.string.contact_validation_error_subtitle) to colors.validationError
                TrustDisplayState.PENDING ->
                    stringResource(R.string.contact_unverified_subtitle) to colors.unverifiedShield
                // Example: VERIFIED with connected false gives the offline text in textSecondary;
                // presence is shown only in the verified case.
                TrustDisplayState.VERIFIED -> if (contact.connected) {
                    stringResource(R.string.contact_details_online) to colors.onlineGreen
                } else {
                    stringResource(R.string.contact_details_offline) to colors.textSecondary
                }
            }
            Text(
                text = subtitle,
                color = subtitleColor,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Both FAILED and PENDING show the warning; FAILED uses the error color and PENDING the
        // unverified shield color, matching the subtitle.
        if (trust != TrustDisplayState.VERIFIED && !isSelecting) {
            IconButton(onClick = onEditCode, modifier = Modifier.size(ChatDesign.MinTouchTarget)) {
                Icon(
                    painter = painterResource(R.drawable.ic_warning_unverified),
                    contentDescription = stringResource(R.string.edit_contact_sheet_action_reverify),
                    modifier = Modifier.size(22.dp),
                    tint = if (trust == TrustDisplayState.FAILED) colors.validationError else colors.unverifiedShield
                )
            }
        }

        // A zero or negative count shows no badge; the same count > 0 test sets the name to
        // SemiBold.
        if (unreadCount > 0) {
            UnreadBadge(unreadCount)
        }

        // Hidden during selection, so taps on the row's right side reach the row's toggle instead
        // of starting a call.
        if (!isSelecting) {
            RowCallButtons(
                contact = contact,
                onStartCall = onStartCall,
                onStartVideo = onStartVideo,
                onCallUnavailable = onCallUnavailable
            )
        }
    }
}

/**
 * Voice and video buttons. They are dimmed and disabled until the contact is verified; a verified
 * contact that is offline keeps them tappable and a tap reports [onCallUnavailable] instead of
 * calling. Both share one debouncer, so a double tap starts one call.
 */
@Composable
private fun RowCallButtons(
    contact: Contact,
    onStartCall: () -> Unit,
    onStartVideo: () -> Unit,
    onCallUnavailable: () -> Unit,
) {
    // Recomputed only when isMutuallyVerified or connected changes; a change to any other Contact
    // field reuses the cached availability.
    val availability = remember(contact.isMutuallyVerified, contact.connected) {
        ContactCallAvailability.from(contact)
    }
    val debouncer = rememberTapDebouncer()
    // Alpha follows callsEnabled alone, so the buttons look active whenever they are enabled,
    // including when a tap only reports unavailability.
    val clusterAlpha = if (availability.callsEnabled) 1f else 0.35f
    val tint = MaterialTheme.prvcColors.textPrimary
    Row(modifier = Modifier.alpha(clusterAlpha)) {
        // Inside the debounced block shouldToastOnTap is checked before the call starts, so a tap
        // while it is true never reaches onStartCall.
        IconButton(
            onClick = {
                debouncer.run { if (availability.shouldToastOnTap) onCallUnavailable() else onStartCall() }
            },
            modifier = Modifier.size(ChatDesign.MinTouchTarget),
            enabled = availability.callsEnabled
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_call_calling),
                contentDescription = stringResource(R.string.chat_voice_call),
                modifier = Modifier.size(24.dp),
                tint = tint
            )
        }
        IconButton(
            onClick = {
                debouncer.run { if (availability.shouldToastOnTap) onCallUnavailable() else onStartVideo() }
            },
            modifier = Modifier.size(ChatDesign.MinTouchTarget),
            enabled = availability.callsEnabled
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_video_call),
                contentDescription = stringResource(R.string.chat_video_call),
                modifier = Modifier.size(24.dp),
                tint = tint
            )
        }
    }
}

/**
 * Round avatar with the first letter of the name; the name is never empty, since displayName
 * falls back to the id.
 */
@Composable
internal fun ContactAvatar(name: String, size: Int = 48) {
    val colors = MaterialTheme.prvcColors
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(colors.avatarGlass),
        contentAlignment = Alignment.Center
    ) {
        // take(1) returns an empty string rather than throwing on an empty name; the letter is 42%
        // of the avatar size, so the default 48 gives 20.16 sp.
        Text(
            text = name.take(1).uppercase(),
            color = colors.textPrimary,
            fontSize = (size * 0.42f).sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * A selected row shows the checked icon in selectionBlue and an unselected row an empty 24 dp
 * glass circle of the same size, so toggling does not shift the layout.
 */
@Composable
private fun SelectionMark(isSelected: Boolean) {
    val colors = MaterialTheme.prvcColors
    if (isSelected) {
        Icon(
            painter = painterResource(R.drawable.ic_selection_checked),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colors.selectionBlue
        )
    } else {
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(colors.glass)
        )
    }
}

/** Counts above 99 show as "99+", so the badge keeps its width. */
@Composable
private fun UnreadBadge(count: Int) {
    val colors = MaterialTheme.prvcColors
    // defaultMinSize keeps a one-digit badge a 22 dp circle, and the horizontal padding lets a
    // wider text such as "99+" stretch it into a pill.
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
            .clip(CircleShape)
            .background(colors.unreadBadge)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (count > 99) "99+" else count.toString(),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Preview renders a pinned, connected contact with three unread messages in the dark theme, with
 * every callback a no-op.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0E0E0E)
@Composable
private fun ContactRowPreview() = PRVCTheme(darkTheme = true) {
    ContactRow(
        contact = Contact(id = "c1", alias = "Dana", isPinned = true, trusted = true, relayKey = "k", connected = true),
        unreadCount = 3,
        onClick = {},
        onStartCall = {},
        onStartVideo = {},
        onTogglePin = {},
        onToggleMute = {},
        onDelete = {},
        onCallUnavailable = {},
        onEditCode = {},
        isSelectionMode = false,
        isLongPressMode = false,
        isSelected = false,
        onSelectionToggle = {},
        onLongPressEnter = {},
        onLongPressTap = {},
        isSwiping = false
    )
}
