/*
 * Maps each Material 3 color role, for dark and light modes, to a value from PRVCColors, so
 * changing a PRVCColors entry changes every role that points to it. The two modes share primary,
 * the container and tertiary blue, secondary text and the error colors, and differ in the
 * background, card, glass and main text colors.
 */
package com.cymevio.android.presentation.theme

/**
 * Material Design 3 ColorScheme for PRVC
 *
 * All color values reference the PRVCColors single source of truth to ensure
 * consistency across the app.
 */

// ===========================================
// DARK COLOR SCHEME
// ===========================================

val prvc_dark_primary = PRVCColors.AccentGreen
val prvc_dark_onPrimary = PRVCColors.BadgeText
/**
 * AccentBlue has alpha 0xB3, about 70% opaque, so whatever lies beneath this container tints it.
 */
val prvc_dark_primaryContainer = PRVCColors.AccentBlue
val prvc_dark_onPrimaryContainer = PRVCColors.TextPrimaryDark

/**
 * GlassDark is white at alpha 0x29, so secondary is a faint translucent layer rather than a solid
 * color.
 */
val prvc_dark_secondary = PRVCColors.GlassDark
val prvc_dark_onSecondary = PRVCColors.TextPrimaryDark
val prvc_dark_secondaryContainer = PRVCColors.CardDark
val prvc_dark_onSecondaryContainer = PRVCColors.TextPrimaryDark

val prvc_dark_tertiary = PRVCColors.AccentBlue
val prvc_dark_onTertiary = PRVCColors.TextPrimaryDark

val prvc_dark_background = PRVCColors.GradientDarkTop
val prvc_dark_onBackground = PRVCColors.TextPrimaryDark

/**
 * Surface uses the same color as background, so surfaces do not stand out from the background by
 * color alone.
 */
val prvc_dark_surface = PRVCColors.GradientDarkTop
val prvc_dark_onSurface = PRVCColors.TextPrimaryDark
val prvc_dark_surfaceVariant = PRVCColors.CardDark
val prvc_dark_onSurfaceVariant = PRVCColors.TextSecondary

val prvc_dark_outline = PRVCColors.TextSecondary
val prvc_dark_outlineVariant = PRVCColors.GlassDark

val prvc_dark_error = PRVCColors.ErrorRed
val prvc_dark_onError = PRVCColors.OnError

// ===========================================
// LIGHT COLOR SCHEME
// ===========================================

val prvc_light_primary = PRVCColors.AccentGreen
/**
 * BadgeText holds the same value as TextPrimaryLight, so text on the green primary stays dark in
 * both modes.
 */
val prvc_light_onPrimary = PRVCColors.BadgeText
val prvc_light_primaryContainer = PRVCColors.AccentBlue
val prvc_light_onPrimaryContainer = PRVCColors.TextPrimaryLight

val prvc_light_secondary = PRVCColors.GlassLight
val prvc_light_onSecondary = PRVCColors.TextPrimaryLight
val prvc_light_secondaryContainer = PRVCColors.CardLight
val prvc_light_onSecondaryContainer = PRVCColors.TextPrimaryLight

val prvc_light_tertiary = PRVCColors.AccentBlue
val prvc_light_onTertiary = PRVCColors.TextPrimaryLight

val prvc_light_background = PRVCColors.GradientLightTop
val prvc_light_onBackground = PRVCColors.TextPrimaryLight

val prvc_light_surface = PRVCColors.GradientLightTop
val prvc_light_onSurface = PRVCColors.TextPrimaryLight
val prvc_light_surfaceVariant = PRVCColors.CardLight
/**
 * TextSecondary is mid-grey and is used in both modes, for onSurfaceVariant and outline alike.
 */
val prvc_light_onSurfaceVariant = PRVCColors.TextSecondary

val prvc_light_outline = PRVCColors.TextSecondary
val prvc_light_outlineVariant = PRVCColors.GlassLight

/**
 * Both error roles match dark mode exactly.
 */
val prvc_light_error = PRVCColors.ErrorRed
val prvc_light_onError = PRVCColors.OnError
