/*
 * Draws one chat message as a rounded bubble with an optional tail, an avatar slot, file or text
 * content, and a footer with the time, edit label, delivery status and expiry timer. MessageBubble
 * works out the width cap, colors and fade. It then hands the content to FileBubbleContent or
 * DecryptionRevealText inside BubbleSizingLayout, and the footer to TimestampFooter, which
 * delegates to TimeAndExpirationStack. Three pieces of remembered state live in MessageBubble: the
 * long-press timestamp toggle, the failed-message menu flag and the decryption phase, which the
 * text content reports upward and the footer reads. The current time comes either from the nowMs
 * argument or from a once-per-second local ticker, and that one value drives both the bubble fade
 * and the expiry timer.
 */
package com.cymevio.android.presentation.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.R
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageType
import com.cymevio.android.presentation.theme.ChatColors
import com.cymevio.android.presentation.theme.ChatDesign
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.presentation.theme.chatMessageStyle
import com.cymevio.android.presentation.theme.chatTimestampStyle
import com.cymevio.android.util.formatFileSize
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Message bubble composable.
 *
 * Outgoing bubbles are aligned to the end of the row, incoming bubbles to the start,
 * preceded by the contact's avatar (last message of a group) or by a spacer of the
 * same width so that consecutive incoming bubbles line up.
 *
 * A long press toggles the absolute timestamp; for failed messages it opens the
 * retry/delete menu instead.
 */
@Composable
fun MessageBubble(
    message: ChatMessage,
    isFromMe: Boolean,
    isLastInGroup: Boolean = true,
    contactInitials: String = "",
    isDecrypting: Boolean = false,
    onDecryptionComplete: (() -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onOpenFile: ((content: String, mimeType: String?) -> Unit)? = null,
    nowMs: Long? = null,
    modifier: Modifier = Modifier,
) {
    // Read on every composition, so a rotation or resize recomputes the width cap and a locale
    // change swaps the formatters below.
    val configuration = LocalConfiguration.current
    // Bubble max width = 75% of the screen width minus both screen margins
    val screenWidthDp = configuration.screenWidthDp.dp
    // Worked example with assumed values: a 400dp screen and a 16dp margin give (400 − 32) × 0.75
    // = 276dp. The same cap goes to BubbleSizingLayout and to DecryptionRevealText, so both
    // measure against one limit.
    val maxBubbleWidth = (screenWidthDp - ChatDesign.Bubble.screenMargin * 2) * 0.75f

    // Locale-aware formatters — for timestamp display
    val currentLocale = configuration.locales[0]
    // Keyed on the locale, so the formatter is rebuilt only when the first configured locale
    // changes, not on every recomposition; the pattern gives hour, minute and AM/PM marker.
    val timeFormatter = remember(currentLocale) { SimpleDateFormat("h:mm a", currentLocale) }
    // Used only while showFullTimestamp is true; it puts month, day and year in front of the same
    // clock format.
    val fullTimeFormatter = remember(currentLocale) { SimpleDateFormat("MMM d, yyyy h:mm a", currentLocale) }

    // Tap-to-toggle absolute timestamp
    var showFullTimestamp by remember { mutableStateOf(false) }

    // Context menu state for failed messages
    var showFailedMenu by remember { mutableStateOf(false) }

    // Outgoing bubbles always get a tail. Incoming ones get it only on the last bubble of a group,
    // so a run of incoming messages shows a single tail at the bottom.
    val showTail = isFromMe || isLastInGroup
    // Follows the same last-in-group rule as the tail, but never applies to outgoing messages.
    val showAvatar = !isFromMe && isLastInGroup

    // Clipping with this shape before combinedClickable keeps the background and the long-press
    // ripple inside the rounded corners.
    val bubbleShape = RoundedCornerShape(ChatDesign.Bubble.cornerRadius)

    // Outgoing bubbles use the fixed chat colors, incoming ones follow the theme palette
    val palette = MaterialTheme.prvcColors
    // The same color also tints the tail image, so tail and bubble read as one shape.
    val bubbleColor = if (isFromMe) ChatColors.outgoingBubble else palette.partnerBubbleFrom
    val bubbleTextColor = if (isFromMe) ChatColors.bubbleText else palette.partnerBubbleContent

    // Outer box: full-width, aligns the bubble row to the end (outgoing) or start (incoming).
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = ChatDesign.Bubble.screenMargin,
                end = if (isFromMe) ChatDesign.Bubble.screenMargin else 0.dp,
            ),
        contentAlignment = if (isFromMe) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // Avatars are bottom-aligned with multi-line bubbles.
        Row(
            modifier = Modifier.widthIn(
                max = maxBubbleWidth + ChatDesign.Avatar.messageSize + ChatDesign.Bubble.avatarBubbleSpacing,
            ),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Incoming: avatar column
            if (!isFromMe) {
                // Both branches occupy Avatar.messageSize + avatarBubbleSpacing, which is also the
                // amount the Row's width cap adds on top of maxBubbleWidth. The bubble therefore
                // keeps its full cap either way.
                if (showAvatar) {
                    // AvatarCircle trims the initials to two characters and upper-cases them; with
                    // an empty string it draws an empty circle.
                    AvatarCircle(initials = contactInitials)
                    Spacer(Modifier.width(ChatDesign.Bubble.avatarBubbleSpacing))
                } else {
                    // Give downstream messages the same x-offset as AvatarCircle + spacing
                    // so they land at the correct stair-step x-position.
                    Spacer(
                        Modifier.width(
                            ChatDesign.Avatar.messageSize + ChatDesign.Bubble.avatarBubbleSpacing,
                        ),
                    )
                }
            }

            // Bubble column — carries the tail + the bubble box
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = if (isFromMe) Alignment.End else Alignment.Start,
            ) {
                // Tail and bubble share a Box; the tail is aligned to the bottom corner.
                Box(
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Tail image — bottom corner
                    if (showTail) {
                        // Declared before the bubble box, so the Box draws it underneath. The
                        // offset pushes it outward past the bubble edge by Tail.offset: to the
                        // right for outgoing bubbles and to the left for incoming ones.
                        Image(
                            painter = painterResource(R.drawable.bubble_tail),
                            contentDescription = null,
                            modifier = Modifier
                                .size(ChatDesign.Tail.size)
                                .align(if (isFromMe) Alignment.BottomEnd else Alignment.BottomStart)
                                .offset(
                                    x = if (isFromMe) ChatDesign.Tail.offset else -ChatDesign.Tail.offset,
                                    y = 0.dp,
                                )
                                // Mirror the tail horizontally for incoming messages
                                .graphicsLayer { scaleX = if (isFromMe) 1f else -1f },
                            colorFilter = ColorFilter.tint(bubbleColor),
                        )
                    }

                    // Bubble box: clip → background → combinedClickable.
                    // The opacity fade is applied only to the inner layout, so the tap
                    // target stays fully active.
                    Box(
                        modifier = Modifier
                            .clip(bubbleShape)
                            .background(bubbleColor)
                            // Long-press → absolute timestamp
                            // Failed bubbles show the retry/delete menu instead
                            // onClick is a no-op; combinedClickable requires it alongside onLongClick
                            .combinedClickable(
                                onClick = {},
                                onLongClick = {
                                    if (message.status == MessageStatus.FAILED) {
                                        // Opens the menu declared inside this box; dismissing the
                                        // menu or choosing either item clears the flag.
                                        showFailedMenu = true
                                    } else {
                                        // Each long press flips between the short and the full
                                        // format computed further down. The flag is per bubble and
                                        // is lost if this bubble leaves composition.
                                        showFullTimestamp = !showFullTimestamp
                                    }
                                },
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Context menu for failed messages — triggered by long-press
                        if (message.status == MessageStatus.FAILED) {
                            // Placed inside the bubble box, so the popup is anchored to the
                            // bubble. It is composed only while the status is FAILED, so if the
                            // status changes the menu disappears even when showFailedMenu is still
                            // true.
                            DropdownMenu(
                                expanded = showFailedMenu,
                                onDismissRequest = { showFailedMenu = false },
                            ) {
                                // Each item appears only when its callback is given, and the menu
                                // is closed before that callback runs.
                                if (onRetry != null) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.chat_failed_retry)) },
                                        onClick = {
                                            showFailedMenu = false
                                            onRetry()
                                        },
                                    )
                                }
                                if (onDelete != null) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.chat_failed_delete)) },
                                        onClick = {
                                            showFailedMenu = false
                                            onDelete()
                                        },
                                    )
                                }
                            }
                        }

                        // Current phase of the decryption reveal, reported by the content
                        var decryptionPhase by remember { mutableStateOf<DecryptionPhase?>(null) }

                        // Disappearing message timer — local tick when no external nowMs provided
                        val expiresAt = message.expiresAt
                        // The ticker runs and a fade is applied only when expiresAt and
                        // totalDurationMs are both present and the duration is positive; otherwise
                        // the bubble stays fully opaque.
                        val totalMs = message.totalDurationMs
                        // Seeded once with the wall-clock time at first composition, and
                        // afterwards advanced only by the ticker below.
                        var localNowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
                        // When the caller supplies nowMs, no per-bubble coroutine is started and
                        // that value is used instead.
                        if (nowMs == null) {
                            // Keyed on expiresAt, so a changed expiry restarts the loop, and
                            // leaving composition cancels it.
                            LaunchedEffect(expiresAt) {
                                if (expiresAt != null && totalMs != null && totalMs > 0L) {
                                    // Ticks once a second and exits once the expiry time is
                                    // reached, so an expired bubble stops recomposing every
                                    // second. Example: with expiry 5,500 ms after launch, the loop
                                    // ends after the sixth tick at about 6,000 ms.
                                    while (true) {
                                        delay(1000L)
                                        localNowMs = System.currentTimeMillis()
                                        if (localNowMs >= expiresAt) break
                                    }
                                }
                            }
                        }
                        // Feeds both the fade below and the footer's expiry timer, so the two
                        // agree on the current time.
                        val effectiveNowMs = nowMs ?: localNowMs
                        val bubbleOpacity = when {
                            expiresAt != null && totalMs != null && totalMs > 0L -> {
                                // Clamped at zero, so a bubble already past its expiry yields
                                // fraction 0 rather than a negative value.
                                val remaining = (expiresAt - effectiveNowMs).coerceAtLeast(0L)
                                // Example: 10,000 ms left of a 60,000 ms lifetime passes about
                                // 0.167 to messageOpacity. Its result becomes the alpha of the
                                // content layer.
                                messageOpacity(remaining.toDouble() / totalMs.toDouble()).toFloat()
                            }
                            else -> 1f
                        }

                        // The fade is applied before the content padding.
                        BubbleSizingLayout(
                            maxBubbleWidth,
                            ChatDesign.Bubble.minWidth,
                            Modifier
                                .alpha(bubbleOpacity)
                                .padding(
                                    start = ChatDesign.Bubble.paddingStart,
                                    top = ChatDesign.Bubble.paddingTop,
                                    end = ChatDesign.Bubble.paddingEnd,
                                    bottom = ChatDesign.Bubble.paddingBottom,
                                ),
                        ) {
                            // File messages bypass DecryptionRevealText, so this branch never
                            // updates decryptionPhase.
                            if (message.type == MessageType.FILE) {
                                FileBubbleContent(
                                    message = message,
                                    textColor = bubbleTextColor,
                                    onOpenFile = onOpenFile,
                                )
                            } else {
                                // Each phase change comes back through onPhaseChange and is stored
                                // in decryptionPhase for the footer. The completion callback is
                                // optional and is skipped when null.
                                DecryptionRevealText(
                                    text = message.content,
                                    textColor = bubbleTextColor,
                                    isDecrypting = isDecrypting,
                                    maxWidth = maxBubbleWidth,
                                    onPhaseChange = { decryptionPhase = it },
                                    onComplete = { onDecryptionComplete?.invoke() },
                                )
                            }

                            // Long-press switches between the short time and the full date
                            val timeText = if (showFullTimestamp) {
                                // Date takes the message timestamp as epoch milliseconds; the
                                // output follows the current locale.
                                fullTimeFormatter.format(Date(message.timestamp))
                            } else {
                                timeFormatter.format(Date(message.timestamp))
                            }

                            // isDecrypting is passed as isAnimating, so the status icon and the
                            // expiry timer stay hidden for as long as the caller marks this
                            // message as decrypting.
                            TimestampFooter(
                                message = message,
                                isFromMe = isFromMe,
                                isAnimating = isDecrypting,
                                decryptionPhase = decryptionPhase,
                                timeText = timeText,
                                nowMs = effectiveNowMs,
                            )
                        }
                    }
                } // end Box (tail + bubble)
            } // end inner Column
        }
    }
}

/**
 * Row with a type icon, the file name and an optional size for FILE messages. A plain tap does
 * nothing. A long press calls onOpenFile with the local path and MIME type, and does nothing when
 * there is no local path or no callback.
 */
@Composable
private fun FileBubbleContent(
    message: ChatMessage,
    textColor: Color,
    onOpenFile: ((content: String, mimeType: String?) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // A missing name falls back to a literal label, which is used both as the displayed text and
    // as the icon's content description.
    val fileName = message.fileName ?: "file"
    val mimeType = message.fileMimeType
    val localPath = message.fileLocalPath
    // fileIconRes picks the drawable and fileIconColor picks its tint, both from this same MIME
    // type.
    val iconRes = fileIconRes(mimeType)

    // The lambdas are remembered, so recomposition hands combinedClickable the same instances. The
    // long-press lambda is rebuilt only when the path, the callback or the message changes.
    Row(
        modifier = modifier.combinedClickable(
            onClick = remember { {} },
            onLongClick = remember(localPath, onOpenFile, message) {
                {
                    if (localPath != null) onOpenFile?.invoke(localPath, message.fileMimeType)
                }
            },
        ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = fileName,
                modifier = Modifier.size(28.dp),
                colorFilter = ColorFilter.tint(fileIconColor(mimeType)),
            )
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                text = fileName,
                color = textColor,
                style = chatMessageStyle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A null fileSize yields an empty string, and an empty result from either path hides
            // the size line instead of leaving a blank row.
            val sizeText = message.fileSize?.let { formatFileSize(it) } ?: ""
            if (sizeText.isNotEmpty()) {
                Text(
                    text = sizeText,
                    color = ChatColors.timestampText,
                    style = chatTimestampStyle,
                )
            }
        }
    }
}

/**
 * Checks categories in order: null, image/, audio/, video/, exact PDF, then any type containing
 * zip, archive or compressed, and otherwise generic. For example, application/zip and
 * application/x-7z-compressed both get the archive icon, while image/png stops at the image
 * branch.
 */
@DrawableRes
private fun fileIconRes(mimeType: String?): Int = when {
    mimeType == null -> R.drawable.ic_file_generic
    mimeType.startsWith("image/") -> R.drawable.ic_file_image
    mimeType.startsWith("audio/") -> R.drawable.ic_file_audio
    mimeType.startsWith("video/") -> R.drawable.ic_file_video
    mimeType == "application/pdf" -> R.drawable.ic_file_pdf
    mimeType.contains("zip") || mimeType.contains("archive") || mimeType.contains("compressed") -> R.drawable.ic_file_archive
    else -> R.drawable.ic_file_generic
}

/**
 * Uses the same prefix checks as fileIconRes to pick the icon tint. Anything unmatched, including
 * null, gets the same color as the null case.
 */
private fun fileIconColor(mimeType: String?): androidx.compose.ui.graphics.Color = when {
    mimeType == null -> androidx.compose.ui.graphics.Color(0xFF4A90D9)
    mimeType.startsWith("image/") -> androidx.compose.ui.graphics.Color(0xFFAF52DE)
    mimeType.startsWith("audio/") -> androidx.compose.ui.graphics.Color(0xFFFF9500)
    mimeType.startsWith("video/") -> androidx.compose.ui.graphics.Color(0xFFFF3B30)
    mimeType == "application/pdf" -> androidx.compose.ui.graphics.Color(0xFFFF3B30)
    else -> androidx.compose.ui.graphics.Color(0xFF4A90D9)
}

/**
 * Timestamp + status row below bubble content.
 *
 * Outgoing messages show the delivery status icon after the time stack (hidden while
 * animating); incoming messages right-align the time stack.
 */
@Composable
private fun TimestampFooter(
    message: ChatMessage,
    isFromMe: Boolean,
    isAnimating: Boolean,
    decryptionPhase: DecryptionPhase?,
    timeText: String,
    nowMs: Long,
    modifier: Modifier = Modifier,
) {
    // Both branches fill the bubble width, so the time stack sits against the bubble's end edge
    // whether or not a status icon follows it.
    if (isFromMe) {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Bottom,
        ) {
            TimeAndExpirationStack(
                message = message,
                isAnimating = isAnimating,
                decryptionPhase = decryptionPhase,
                timeText = timeText,
                nowMs = nowMs,
            )
            // The icon and its 4dp gap come and go together, so while animating the time stack
            // sits flush at the end.
            if (!isAnimating) {
                Spacer(Modifier.width(4.dp))
                MessageStatusIcon(status = message.status)
            }
        }
    } else {
        // Incoming footers have a single child to place, so a Box aligned to the end is enough.
        Box(
            modifier = modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            TimeAndExpirationStack(
                message = message,
                isAnimating = isAnimating,
                decryptionPhase = decryptionPhase,
                timeText = timeText,
                nowMs = nowMs,
            )
        }
    }
}

/**
 * A column with a phase-dependent top row and, below it, the expiry timer. EXPANDING and REVEALING
 * reserve a fixed 12dp gap, HOLDING shows the localized decrypting text, and any other value,
 * including null, shows the normal time row. End alignment keeps the time and the timer flush
 * right when their widths differ.
 */
@Composable
private fun TimeAndExpirationStack(
    message: ChatMessage,
    isAnimating: Boolean,
    decryptionPhase: DecryptionPhase?,
    timeText: String,
    nowMs: Long,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.Top,
    ) {
        when (decryptionPhase) {
            // Reserves 12dp of height in place of the time row while the text is expanding or
            // revealing.
            DecryptionPhase.EXPANDING, DecryptionPhase.REVEALING -> {
                Spacer(Modifier.height(12.dp))
            }
            // Replaces the time with the decrypting label, colored by the theme's secondary text
            // color rather than the fixed timestamp color.
            DecryptionPhase.HOLDING -> {
                Text(
                    text = stringResource(R.string.chat_decrypting),
                    color = MaterialTheme.prvcColors.textSecondary,
                    style = chatTimestampStyle,
                )
            }
            else -> {
                val statusModifier = Modifier
                Row(
                    modifier = statusModifier,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The edited label and its 4dp gap appear only for edited messages and sit
                    // before the time.
                    if (message.isEdited) {
                        Text(
                            text = stringResource(R.string.chat_edited),
                            color = ChatColors.editedLabelText,
                            style = chatTimestampStyle,
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(
                        text = timeText,
                        color = ChatColors.timestampText,
                        style = chatTimestampStyle,
                    )
                }
            }
        }

        // Expiration timer below the timestamp, hidden while the reveal animation runs.
        if (!isAnimating) {
            val expMode = message.expirationMode
            val expTotal = message.totalDurationMs
            // The timer needs a non-null mode other than NEVER and a non-null total duration.
            // expiresAt and readAt may still be null and are passed through as they are.
            if (expMode != null && expTotal != null && expMode != ExpirationMode.NEVER) {
                Spacer(Modifier.height(ChatDesign.Bubble.timestampToTimerSpacing))
                // Receives the same nowMs the bubble uses for its fade, whether it came from the
                // caller or from the bubble's own ticker.
                ExpirationTimerView(
                    expirationMode = expMode,
                    expiresAt     = message.expiresAt,
                    totalDurationMs = expTotal,
                    readAt        = message.readAt,
                    nowMs         = nowMs,
                )
            }
        }
    }
}

/**
 * Circle sized to Avatar.messageSize, the width the incoming layout reserves. It shows at most the
 * first two characters, upper-cased with Locale.ROOT, so "ann" becomes "AN" whatever the device
 * language.
 */
@Composable
private fun AvatarCircle(initials: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(ChatDesign.Avatar.messageSize)
            .clip(CircleShape)
            .background(ChatColors.avatarBackground),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initials.take(2).uppercase(Locale.ROOT),
            color = ChatColors.avatarText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

// ---------------------------------------------------------------------------
// Previews
// ---------------------------------------------------------------------------

@Preview(name = "Outgoing", showBackground = true, backgroundColor = 0xFFFAFAFA)
@Composable
private fun MessageBubbleOutgoingPreview() {
    // Outgoing text sample one minute old in DELIVERED state. There is no nowMs and no expiry, so
    // the bubble is fully opaque and no ticker runs.
    PRVCTheme {
        MessageBubble(
            message = ChatMessage(
                id        = "1",
                contactId = "1",
                content   = "Hey, did you get the contract I sent over?",
                timestamp = System.currentTimeMillis() - 60_000,
                direction = MessageDirection.OUTGOING,
                status    = MessageStatus.DELIVERED,
                type      = MessageType.TEXT,
            ),
            isFromMe = true,
        )
    }
}

@Preview(name = "Incoming", showBackground = true, backgroundColor = 0xFFFAFAFA)
@Composable
private fun MessageBubbleIncomingPreview() {
    // Incoming last-in-group sample, so both the avatar with its initials and the tail are drawn.
    PRVCTheme {
        MessageBubble(
            message = ChatMessage(
                id        = "2",
                contactId = "1",
                content   = "Yes, I reviewed it last night. Everything looks good.",
                timestamp = System.currentTimeMillis() - 30_000,
                direction = MessageDirection.INCOMING,
                status    = MessageStatus.READ,
                type      = MessageType.TEXT,
            ),
            isFromMe          = false,
            isLastInGroup     = true,
            contactInitials   = "AM",
        )
    }
}

@Preview(name = "Failed", showBackground = true, backgroundColor = 0xFFFAFAFA)
@Composable
private fun MessageBubbleFailedPreview() {
    // FAILED status sample, so a long press goes to the retry/delete menu instead of the timestamp
    // toggle. Menu items appear only for callbacks that are supplied.
    PRVCTheme {
        MessageBubble(
            message = ChatMessage(
                id        = "3",
                contactId = "1",
                content   = "This message failed to send.",
                timestamp = System.currentTimeMillis(),
                direction = MessageDirection.OUTGOING,
                status    = MessageStatus.FAILED,
                type      = MessageType.TEXT,
            ),
            isFromMe = true,
        )
    }
}

@Preview(name = "Image file", showBackground = true, backgroundColor = 0xFFFAFAFA)
@Composable
private fun MessageBubbleImageFilePreview() {
    // FILE sample with an image type and a size but no local path, so the row shows the image icon
    // and the size, and a long press opens nothing.
    PRVCTheme {
        MessageBubble(
            message = ChatMessage(
                id           = "4",
                contactId    = "1",
                content      = "",
                timestamp    = System.currentTimeMillis(),
                direction    = MessageDirection.OUTGOING,
                status       = MessageStatus.SENT,
                type         = MessageType.FILE,
                fileName     = "vacation.jpg",
                fileMimeType = "image/jpeg",
                fileSize     = 2_400_000L,
            ),
            isFromMe = true,
        )
    }
}

@Preview(name = "Audio file", showBackground = true, backgroundColor = 0xFFFAFAFA)
@Composable
private fun MessageBubbleAudioFilePreview() {
    // Incoming audio file with initials, showing the audio icon and tint next to the avatar.
    PRVCTheme {
        MessageBubble(
            message = ChatMessage(
                id           = "5",
                contactId    = "1",
                content      = "",
                timestamp    = System.currentTimeMillis(),
                direction    = MessageDirection.INCOMING,
                status       = MessageStatus.READ,
                type         = MessageType.FILE,
                fileName     = "recording.mp3",
                fileMimeType = "audio/mpeg",
                fileSize     = 5_800_000L,
            ),
            isFromMe        = false,
            isLastInGroup   = true,
            contactInitials = "BK",
        )
    }
}
