package com.cymevio.android.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Centralized color definitions for the PRVC app
 *
 * This object contains the theme colors used throughout the app.
 *
 * Usage:
 * - In Composables: `PRVCColors.AccentGreen`
 */
object PRVCColors {
    // ===========================================
    // MARK: - Core Theme Colors
    // ===========================================

    // Background gradients
    val GradientDarkTop = Color(0xFF0D0524)
    val GradientDarkMiddle = Color(0xFF161A03)
    val GradientDarkBottom = Color(0xFF180313)

    val GradientLightTop = Color(0xFFF5F4F8)
    val GradientLightMiddle = Color(0xFFF0F5EB)
    val GradientLightBottom = Color(0xFFF7EDF3)

    // Card backgrounds
    val CardDark = Color(0xFF180711)
    val CardLight = Color(0xFFF4EDF0)

    // Glass effects
    val GlassDark = Color(0x29FFFFFF)
    /**
     * Alpha 0x26 (38/255, about 15%) over a grey; the glass look depends on the content behind it.
     */
    val GlassLight = Color(0x26666D77)

    // Header gradients
    val HeaderGradientDarkFrom = Color(0xFF232841)
    /**
     * Same RGB as the From stop with alpha 0x91 (145/255, about 57%), then 0x00, so the header
     * fades only in opacity, not in hue.
     */
    val HeaderGradientDarkVia = Color(0x91232841)
    val HeaderGradientDarkTo = Color(0x00232841)

    val HeaderGradientLightFrom = Color(0xFFFFFFFF)
    val HeaderGradientLightVia = Color(0x91FFFFFF)
    val HeaderGradientLightTo = Color(0x00FFFFFF)

    // Text colors
    val TextPrimaryDark = Color(0xFFFFFFFF)
    val TextPrimaryLight = Color(0xFF232841)
    val TextSecondary = Color(0xFF9F9F9F)

    // Badge and accent colors
    val BadgeText = Color(0xFF232841)
    /**
     * Same value as OnlineGreen, but a separate constant; changing one leaves the other unchanged.
     */
    val AccentGreen = Color(0xFFC0E59B)
    val AccentBlue = Color(0xB34B5BA8)
    val OnAccentGreen = Color(0xFF2D2D2D)     // Text on green background

    // Typing indicator
    val Typing = Color(0xFFD8B44B)

    // Unverified/warning state
    val Unverified = Color(0xFFD05A85)

    // Validation/error toast background
    val ValidationError = Color(0xFFF5A623)

    // Unread badge
    val UnreadBadge = Color(0xFF485490)

    // Selection/focus border
    val SelectionBlue = Color(0xFF73ABFC)

    // Online/success state
    val OnlineGreen = Color(0xFFC0E59B)

    // Contact card states
    val ContactCardGlassDark = Color(0x03FFFFFF)
    /**
     * Idle glass alphas are 0x03 (about 1%) dark and 0x08 (about 3%) light; active ones rise to
     * 0x1A (about 10%) and 0x24 (about 14%).
     */
    val ContactCardGlassLight = Color(0x08666D77)
    val ContactCardGlassActiveDark = Color(0x1AFFFFFF)
    val ContactCardGlassActiveLight = Color(0x24666D77)
    val AvatarGlassDark = Color(0x1AFFFFFF)
    val AvatarGlassLight = Color(0x66FFFFFF)

    // Swipe actions
    val SwipeMuteGrey = Color(0xFF9F9F9F)

    // Warning/connecting state
    val WarningOrange = Color(0xFFFFA726)

    // Error states
    val ErrorBannerRed = Color(0xFFE53935)

    // Network quality indicators
    val QualityExcellent = Color(0xFF27AE61)
    val QualityGood = Color(0xFFF2C60D)
    val QualityPoor = Color(0xFFE67E22)
    val QualityCritical = Color(0xFFE74C3C)

    // Error color (for Material3 colorScheme)
    val ErrorRed = Color(0xFFB3261E)
    val OnError = Color(0xFFFFFFFF)
}
