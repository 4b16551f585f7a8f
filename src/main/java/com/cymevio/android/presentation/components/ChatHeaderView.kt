package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cymevio.android.R
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.ContactCallAvailability
import com.cymevio.android.domain.model.TrustDisplayState
import com.cymevio.android.presentation.theme.ChatColors
import com.cymevio.android.presentation.theme.ChatDesign
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.chatBadgeStyle
import com.cymevio.android.presentation.theme.chatHeaderNameStyle
import com.cymevio.android.presentation.theme.prvcColors

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect

/**
 * Chat header with frosted glass background, connection badge, avatar,
 * contact info, and call buttons.
 *
 * Frosted glass effect uses Haze library (`hazeEffect`) to blur and tint the
 * content behind the header. Without a [HazeState] the header falls back to a
 * plain glass-colored background.
 *
 * @param contact The contact for this chat (null = loading state).
 * @param isConnected Overall connection status (false shows OFFLINE badge).
 * @param onNavigateBack Called when the back button is tapped.
 * @param onVoiceCall Called when the voice call button is tapped and calls are enabled.
 * @param onVideoCall Called when the video call button is tapped and calls are enabled.
 * @param onUnavailableTap Called when tapping call affordances while contact cannot place calls.
 * @param onHeaderTapped Called when the contact name/avatar area is tapped.
 * @param hazeState The [HazeState] from the screen's blurred body content. Pass `null` to
 *   disable the frosted glass blur effect (e.g. in previews or tests).
 * @param modifier Modifier applied to the header container.
 */
@Composable
fun ChatHeaderView(
    contact: Contact?,
    isConnected: Boolean,
    onNavigateBack: () -> Unit,
    onVoiceCall: () -> Unit,
    onVideoCall: () -> Unit,
    onHeaderTapped: () -> Unit = {},
    onUnavailableTap: () -> Unit = {},
    hazeState: HazeState? = null,
    modifier: Modifier = Modifier,
) {
    // Only the bottom corners are rounded, because the header sits flush against the top of the
    // screen behind the status bar.
    val bottomShape = RoundedCornerShape(
        topStart = 0.dp,
        topEnd = 0.dp,
        bottomEnd = ChatDesign.Header.bottomCornerRadius,
        bottomStart = ChatDesign.Header.bottomCornerRadius,
    )

    // Cache HazeStyle keyed on the theme's gradientTop so it is recreated only
    // when the theme changes.
    val gradientTop = MaterialTheme.prvcColors.gradientTop
    // The style is rebuilt only when gradientTop changes. The tint colors and blur values are
    // fixed, so they need no key.
    val hazeStyle = remember(gradientTop) {
        HazeStyle(
            backgroundColor = gradientTop,
            tints = listOf(
                // Base darkening
                HazeTint(Color.Black.copy(alpha = 0.15f)),
                // Blue tint
                HazeTint(Color(0xFF485490).copy(alpha = 0.08f)),
                // Subtle light highlight for glass sheen
                HazeTint(Color.White.copy(alpha = 0.12f), BlendMode.Overlay),
            ),
            blurRadius = 20.dp,
            noiseFactor = 0.06f,
        )
    }

    val textPrimary = MaterialTheme.prvcColors.textPrimary
    val glassColor = MaterialTheme.prvcColors.glass

    // With a HazeState the header blurs the content behind it; otherwise it
    // uses the plain glass color as its background.
    Box(
        modifier = modifier
            .fillMaxWidth()
            // Drop shadow appears in both modes for visual separation
            .shadow(
                elevation = 14.dp,
                shape = bottomShape,
                ambientColor = Color.Black.copy(alpha = 0.02f),
                spotColor = Color.Black.copy(alpha = 0.02f),
            )
            .clip(bottomShape)
            .then(
                if (hazeState != null) {
                    // The blur is applied after clip so the blur and tint stay inside the rounded
                    // bottom corners. The shadow comes before clip so it is drawn outside them
                    // rather than cut off.
                    Modifier.hazeEffect(state = hazeState, style = hazeStyle)
                } else {
                    Modifier.background(glassColor)
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The status bar spacer goes first, so the badge and nav bar start below the system bar
        // while the background still extends behind it.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Spacer that matches the status bar height
            Spacer(Modifier.windowInsetsPadding(WindowInsets.statusBars))

            // Connection status badge
            BadgeRow(isConnected = isConnected)

            // Main navigation row: back, avatar, name, call buttons
            HeaderNavBar(
                contact = contact,
                isConnected = isConnected,
                onNavigateBack = onNavigateBack,
                onVoiceCall = onVoiceCall,
                onVideoCall = onVideoCall,
                onUnavailableTap = onUnavailableTap,
                onHeaderTapped = onHeaderTapped,
            )
        }
    }
}

// ----------------------------------------------------------------
// Badge Row
// ----------------------------------------------------------------

@Composable
private fun BadgeRow(isConnected: Boolean) {
    // Connection badge, centered
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        ConnectionBadge(isConnected = isConnected)
    }
}

@Composable
private fun ConnectionBadge(isConnected: Boolean) {
    // The connected and offline branches each choose a background, a text color and a label, so
    // the three always stay consistent with each other.
    val (backgroundColor, textColor, label) = if (isConnected) {
        Triple(
            ChatColors.badgeConnectedBackground,
            ChatColors.badgeConnectedText,
            stringResource(R.string.chat_connection_connected),
        )
    } else {
        Triple(
            ChatColors.badgeOfflineBackground,
            ChatColors.badgeOfflineText,
            stringResource(R.string.chat_connection_offline),
        )
    }

    // The visible badge text is the same in both states; connected versus offline is shown only by
    // color. This description carries the state for screen readers.
    val badgeDescription = stringResource(R.string.chat_badge_connection_status, label)
    Text(
        text = stringResource(R.string.chat_badge_remote),
        style = chatBadgeStyle,
        color = textColor,
        modifier = Modifier
            .semantics { contentDescription = badgeDescription }
            .clip(RoundedCornerShape(ChatDesign.Badge.cornerRadius))
            .background(backgroundColor)
            .padding(
                horizontal = ChatDesign.Badge.paddingHorizontal,
                vertical = ChatDesign.Badge.paddingVertical,
            ),
    )
}

// ----------------------------------------------------------------
// Navigation Bar
// ----------------------------------------------------------------

@Composable
private fun HeaderNavBar(
    contact: Contact?,
    isConnected: Boolean,
    onNavigateBack: () -> Unit,
    onVoiceCall: () -> Unit,
    onVideoCall: () -> Unit,
    onUnavailableTap: () -> Unit = {},
    onHeaderTapped: () -> Unit = {},
) {
    // Recomputed only when isMutuallyVerified or connected changes, so if
    // ContactCallAvailability.from reads any other Contact field, that field must be added to
    // these keys. While contact is null (loading), calls are treated as neither enabled nor
    // toast-on-tap.
    val availability = remember(contact?.isMutuallyVerified, contact?.connected) {
        contact?.let { ContactCallAvailability.from(it) }
            ?: ContactCallAvailability(false, false)
    }
    // A null contact yields false here.
    val isVerificationFailed = contact?.trustDisplayState == TrustDisplayState.FAILED
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(ChatDesign.Header.navBarHeight)
            .padding(
                horizontal = ChatDesign.Header.horizontalPadding,
                vertical = 0.dp,
            )
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back button — plain icon (no pill/background)
        IconButton(
            onClick = onNavigateBack,
            modifier = Modifier.size(ChatDesign.MinTouchTarget),
        ) {
            // The icon is drawn smaller than the MinTouchTarget-sized button, so the tap area
            // stays at the minimum touch size.
            Icon(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = stringResource(R.string.chat_back),
                modifier = Modifier.size(ChatDesign.Header.iconSize),
                tint = MaterialTheme.prvcColors.textPrimary,
            )
        }

        // Contact info (fills remaining space)
        ContactInfo(
            contact = contact,
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onHeaderTapped),
        )

        // Call buttons — dimmed while the contact cannot place calls yet.
        CallButtons(
            availability = availability,
            onVoiceCall = onVoiceCall,
            onVideoCall = onVideoCall,
            onUnavailableTap = onUnavailableTap,
            isVerificationFailed = isVerificationFailed,
        )
    }
}

// ----------------------------------------------------------------
// Contact Info
// ----------------------------------------------------------------

@Composable
private fun ContactInfo(
    contact: Contact?,
    modifier: Modifier = Modifier,
) {
    // Used as both the visible title and the accessibility description while contact is null.
    val fallbackName = "Chat"
    val displayName = contact?.displayName ?: fallbackName
    // Splits on spaces and keeps the first letter of up to two non-empty words, e.g. "Jordan Lee
    // Smith" and "Jordan  Lee" give "JL". A null or empty name gives "", leaving the avatar blank.
    val initials = remember(contact?.displayName) {
        contact?.displayName
            ?.split(" ")?.filter { it.isNotEmpty() }
            ?.take(2)
            ?.mapNotNull { word -> word.firstOrNull()?.uppercase() }
            ?.joinToString("")
            ?: ""
    }

    Row(
        modifier = modifier.semantics {
            // The tappable name/avatar area is announced as the display name, or the fallback
            // while loading.
            contentDescription = displayName
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Circular glass avatar with initials
        HeaderAvatar(initials = initials)

        // The spacing between avatar and name reuses the chat bubble spacing constant.
        Spacer(Modifier.width(ChatDesign.Bubble.avatarBubbleSpacing))

        // Name only — no status text under header
        Text(
            text = displayName,
            style = chatHeaderNameStyle,
            color = MaterialTheme.prvcColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun HeaderAvatar(
    initials: String,
) {
    Box(
        modifier = Modifier
            .size(ChatDesign.Avatar.headerSize)
            .clip(CircleShape)
            .background(MaterialTheme.prvcColors.avatarGlass),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initials.take(2).uppercase(),
            color = ChatColors.headerSecondaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

// ----------------------------------------------------------------
// Call Buttons
// ----------------------------------------------------------------

@Composable
private fun CallButtons(
    availability: ContactCallAvailability,
    onVoiceCall: () -> Unit,
    onVideoCall: () -> Unit,
    onUnavailableTap: () -> Unit,
    isVerificationFailed: Boolean = false,
) {
    val callsEnabled = availability.callsEnabled
    // When calls are off, both buttons are dimmed to 35% and also disabled, so the look and the
    // enabled state always change together.
    val clusterAlpha = if (availability.callsEnabled) 1f else 0.35f
    val actionDebouncer = rememberTapDebouncer()
    // The lambda is rebuilt whenever a callback or the availability changes, so a tap never runs
    // against stale availability. Voice and video share one actionDebouncer instance rather than
    // having one each.
    val voiceTap = remember(onVoiceCall, onUnavailableTap, availability, actionDebouncer) {
        { actionDebouncer.run { if (availability.shouldToastOnTap) onUnavailableTap() else onVoiceCall() } }
    }
    val videoTap = remember(onVideoCall, onUnavailableTap, availability, actionDebouncer) {
        { actionDebouncer.run { if (availability.shouldToastOnTap) onUnavailableTap() else onVideoCall() } }
    }
    // A failed trust state gets its own reason. Every other unavailable case, including loading
    // with a null contact, uses the unverified wording.
    val unavailableDescription = if (isVerificationFailed) {
        stringResource(R.string.a11y_call_unavailable_validation_failed)
    } else {
        stringResource(R.string.a11y_call_unavailable_unverified)
    }
    val voiceDescription = stringResource(R.string.chat_voice_call)
    // When calls are unavailable, the reason is appended to the button name, e.g. "<voice call>,
    // <reason>", so screen readers hear why the button is dimmed.
    val voiceAccessibility = if (availability.callsEnabled) voiceDescription else "$voiceDescription, $unavailableDescription"
    val videoDescription = stringResource(R.string.chat_video_call)
    val videoAccessibility = if (availability.callsEnabled) videoDescription else "$videoDescription, $unavailableDescription"

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(ChatDesign.Header.callButtonSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        // Voice call button — plain icon (no pill/background)
        IconButton(
            onClick = voiceTap,
            modifier = Modifier
                .size(ChatDesign.MinTouchTarget)
                .alpha(clusterAlpha),
            enabled = callsEnabled,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_call_calling),
                contentDescription = voiceAccessibility,
                modifier = Modifier.size(ChatDesign.Header.iconSize),
                tint = MaterialTheme.prvcColors.textPrimary,
            )
        }

        // Video call button — plain icon (no pill/background)
        IconButton(
            onClick = videoTap,
            modifier = Modifier
                .size(ChatDesign.MinTouchTarget)
                .alpha(clusterAlpha),
            enabled = callsEnabled,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_video_call),
                contentDescription = videoAccessibility,
                modifier = Modifier.size(ChatDesign.Header.iconSize),
                tint = MaterialTheme.prvcColors.textPrimary,
            )
        }
    }
}

// ----------------------------------------------------------------
// Previews
// ----------------------------------------------------------------

// Previews pass no HazeState, so the header falls back to the plain glass background.

@Preview(showBackground = true, backgroundColor = 0xFF0A0B0D)
@Composable
private fun ChatHeaderOnlinePreview() {
    PRVCTheme {
        Box(modifier = Modifier.fillMaxWidth()) {
            ChatHeaderView(
                contact = Contact(
                    id = "preview-1",
                    alias = "Jordan",
                    connected = true,
                ),
                isConnected = true,
                onNavigateBack = {},
                onVoiceCall = {},
                onVideoCall = {},
            )
        }
    }
}

/**
 * Same as the online preview but with connected and isConnected both false, showing the offline
 * badge.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0A0B0D)
@Composable
private fun ChatHeaderOfflinePreview() {
    PRVCTheme {
        Box(modifier = Modifier.fillMaxWidth()) {
            ChatHeaderView(
                contact = Contact(
                    id = "preview-3",
                    alias = "Jordan",
                    connected = false,
                ),
                isConnected = false,
                onNavigateBack = {},
                onVoiceCall = {},
                onVideoCall = {},
            )
        }
    }
}
