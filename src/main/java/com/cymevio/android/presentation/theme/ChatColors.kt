/*
 * Holds fixed Compose colors for the chat screen as properties of one singleton, grouped by screen
 * area. Only the background gradient and the decryption chip have dark and light variants. Nothing
 * here chooses between those variants, so callers must pick the matching field themselves. Every
 * other color is a single value used in either mode.
 */
package com.cymevio.android.presentation.theme

import androidx.compose.ui.graphics.Color

object ChatColors {

    // ── Background gradient — dark mode ──
    val gradientTopDark = Color(0xFF0D0524)
    val gradientMiddleDark = Color(0xFF161A03)
    val gradientBottomDark = Color(0xFF180313)

    // ── Background gradient — light mode ──
    val gradientTopLight = Color(0xFFF5F4F8)
    val gradientMiddleLight = Color(0xFFE6EEDE)
    val gradientBottomLight = Color(0xFFF7EDF3)

    // ── Message bubbles ──
    val outgoingBubble = Color(0xFF485490)
    val incomingBubble = Color(0xFF252525)
    val bubbleText = Color.White

    // ── Input bar ──
    val inputBackground = Color(0xFF1E1E1E)
    val inputBorder = Color(0xFF333333)
    val inputPlaceholder = Color(0xFF808080)
    val sendButtonActive = Color(0xFF4755DF)
    /**
     * Pure white with only its alpha lowered to 0.4, so whatever lies beneath shows through.
     */
    val sendButtonInactive = Color.White.copy(alpha = 0.4f)

    // ── Timestamps & labels ──
    val timestampText = Color(0xFF9F9F9F)
    val editedLabelText = Color(0xFFABABAB)

    // ── Online status ──
    val onlineIndicator = Color(0xFFC1E59B)
    val offlineIndicator = Color(0xFF8E8E93)

    // ── Badges ──
    val badgeConnectedBackground = Color(0xFFC0E59B)
    val badgeConnectedText = Color(0xFF232841)
    val badgeOfflineBackground = Color(0xFFD05A85)
    val badgeOfflineText = Color.White

    // ── Header ──
    val headerText = Color.White
    val headerSecondaryText = Color(0xFF9F9F9F)

    // ── Avatar ──
    val avatarBackground = Color(0xFF485490)
    val avatarText = Color.White

    // ── Scroll-to-bottom ──
    val scrollBadge = Color(0xFF4755DF)

    // ── Status row ──
    val readStatus = Color(0xFF34B7F1)
    val expirationGreen = Color(0xFFBFE69C)

    // ── Attachment buttons ──
    val attachCamera = Color(0xFF80CE88)
    val attachPhotos = Color(0xFFC6A4FF)
    val attachDocuments = Color(0xFF7387EB)
    val attachVoice = Color(0xFFFFB266)

    // ── Decryption chip background ──
    val decryptionChipDark = Color(0xFF6B6D5E)
    val decryptionChipLight = Color(0xFFE1E3D1)
}
