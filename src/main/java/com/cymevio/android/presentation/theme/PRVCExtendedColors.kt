package com.cymevio.android.presentation.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The app's palette beyond the Material 3 color scheme: gradients, glass, text, accents and
 * bubbles. One instance per theme (dark and light, see Theme.kt), read as
 * `MaterialTheme.prvcColors`.
 */
@Immutable
data class PRVCExtendedColors(
    val gradientTop: Color,
    val gradientMiddle: Color,
    val gradientBottom: Color,
    val glassBackground: Color,
    val glassBorder: Color,
    val headerGradientFrom: Color,
    val headerGradientVia: Color,
    val headerGradientTo: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accentGreen: Color,
    val accentBlue: Color,
    val onAccentGreen: Color,
    val typingIndicator: Color,
    val unverifiedShield: Color,
    val validationError: Color,
    val unreadBadge: Color,
    val selectionBlue: Color,
    val onlineGreen: Color,
    val warningOrange: Color,
    val errorBannerRed: Color,
    val glassBorderWidth: Float,
    val cardGlass: Color,
    val cardGlassActive: Color,
    val avatarGlass: Color,
    val swipeActionMute: Color,
    val userBubbleFrom: Color,
    val userBubbleTo: Color,
    val userBubbleContent: Color,
    val partnerBubbleFrom: Color,
    val partnerBubbleContent: Color,
) {
    /** The translucent glass tint that glass surfaces fill with. */
    val glass: Color get() = glassBorder

    /** The card fill behind forms and headers. */
    val card: Color get() = glassBackground

    /** Opacity of the background pattern drawn over the gradient. */
    val patternOverlayAlpha: Float get() = 0.1f
}
