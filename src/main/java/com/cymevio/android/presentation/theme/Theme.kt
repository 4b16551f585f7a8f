/*
 * Builds the app's Compose theme from a light and a dark Material 3 color scheme plus a matching
 * light and dark set of extended PRVC colors. PRVCTheme picks one scheme and one extended set from
 * the darkTheme flag, which defaults to the system setting. It provides the extended set through a
 * static composition local and wraps the content in MaterialTheme with the shared Typography. It
 * also makes the system bars transparent and sets their icon contrast to suit the mode.
 * Composables inside the theme read the extended set through MaterialTheme.prvcColors.
 */
package com.cymevio.android.presentation.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Light Material slots mapped to the prvc_light palette; any slot not named here keeps the
 * lightColorScheme default value.
 */
private val LightColorScheme = lightColorScheme(
    primary = prvc_light_primary,
    onPrimary = prvc_light_onPrimary,
    primaryContainer = prvc_light_primaryContainer,
    onPrimaryContainer = prvc_light_onPrimaryContainer,
    secondary = prvc_light_secondary,
    onSecondary = prvc_light_onSecondary,
    secondaryContainer = prvc_light_secondaryContainer,
    onSecondaryContainer = prvc_light_onSecondaryContainer,
    tertiary = prvc_light_tertiary,
    onTertiary = prvc_light_onTertiary,
    background = prvc_light_background,
    onBackground = prvc_light_onBackground,
    surface = prvc_light_surface,
    onSurface = prvc_light_onSurface,
    surfaceVariant = prvc_light_surfaceVariant,
    onSurfaceVariant = prvc_light_onSurfaceVariant,
    error = prvc_light_error,
    onError = prvc_light_onError,
    outline = prvc_light_outline,
    outlineVariant = prvc_light_outlineVariant,
)

/**
 * Dark counterpart of LightColorScheme, filling the same slots from the prvc_dark palette; unnamed
 * slots keep the darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = prvc_dark_primary,
    onPrimary = prvc_dark_onPrimary,
    primaryContainer = prvc_dark_primaryContainer,
    onPrimaryContainer = prvc_dark_onPrimaryContainer,
    secondary = prvc_dark_secondary,
    onSecondary = prvc_dark_onSecondary,
    secondaryContainer = prvc_dark_secondaryContainer,
    onSecondaryContainer = prvc_dark_onSecondaryContainer,
    tertiary = prvc_dark_tertiary,
    onTertiary = prvc_dark_onTertiary,
    background = prvc_dark_background,
    onBackground = prvc_dark_onBackground,
    surface = prvc_dark_surface,
    onSurface = prvc_dark_onSurface,
    surfaceVariant = prvc_dark_surfaceVariant,
    onSurfaceVariant = prvc_dark_onSurfaceVariant,
    error = prvc_dark_error,
    onError = prvc_dark_onError,
    outline = prvc_dark_outline,
    outlineVariant = prvc_dark_outlineVariant,
)

// ── PRVC Extended Colors ─────────────────────────────────────────────────

private val DarkExtendedColors = PRVCExtendedColors(
    gradientTop = PRVCColors.GradientDarkTop,
    gradientMiddle = PRVCColors.GradientDarkMiddle,
    gradientBottom = PRVCColors.GradientDarkBottom,
    glassBackground = PRVCColors.CardDark,
    glassBorder = PRVCColors.GlassDark,
    headerGradientFrom = PRVCColors.HeaderGradientDarkFrom,
    headerGradientVia = PRVCColors.HeaderGradientDarkVia,
    headerGradientTo = PRVCColors.HeaderGradientDarkTo,
    textPrimary = PRVCColors.TextPrimaryDark,
    textSecondary = PRVCColors.TextSecondary,
    accentGreen = PRVCColors.AccentGreen,
    accentBlue = PRVCColors.AccentBlue,
    onAccentGreen = PRVCColors.OnAccentGreen,
    typingIndicator = PRVCColors.Typing,
    unverifiedShield = PRVCColors.Unverified,
    validationError = PRVCColors.ValidationError,
    unreadBadge = PRVCColors.UnreadBadge,
    selectionBlue = PRVCColors.SelectionBlue,
    onlineGreen = PRVCColors.OnlineGreen,
    warningOrange = PRVCColors.WarningOrange,
    errorBannerRed = PRVCColors.ErrorBannerRed,
    glassBorderWidth = 0.10f,
    cardGlass = PRVCColors.ContactCardGlassDark,
    cardGlassActive = PRVCColors.ContactCardGlassActiveDark,
    avatarGlass = PRVCColors.AvatarGlassDark,
    swipeActionMute = PRVCColors.SwipeMuteGrey,
    userBubbleFrom = PRVCColors.HeaderGradientDarkFrom,
    userBubbleTo = Color(0xFF252525),                      // #252525
    userBubbleContent = Color.White,
    partnerBubbleFrom = Color(0x1AFFFFFF),                 // 10% white
    partnerBubbleContent = Color.White,
)

/**
 * Only the background gradients, glass, header gradient, primary text, card and avatar glass and
 * chat bubble colors differ from the dark set. Accent, status and secondary text colors, and the
 * 0.10f glass border width, are the same in both modes.
 */
private val LightExtendedColors = PRVCExtendedColors(
    gradientTop = PRVCColors.GradientLightTop,
    gradientMiddle = PRVCColors.GradientLightMiddle,
    gradientBottom = PRVCColors.GradientLightBottom,
    glassBackground = PRVCColors.CardLight,
    glassBorder = PRVCColors.GlassLight,
    headerGradientFrom = PRVCColors.HeaderGradientLightFrom,
    headerGradientVia = PRVCColors.HeaderGradientLightVia,
    headerGradientTo = PRVCColors.HeaderGradientLightTo,
    textPrimary = PRVCColors.TextPrimaryLight,
    textSecondary = PRVCColors.TextSecondary,
    accentGreen = PRVCColors.AccentGreen,
    accentBlue = PRVCColors.AccentBlue,
    onAccentGreen = PRVCColors.OnAccentGreen,
    typingIndicator = PRVCColors.Typing,
    unverifiedShield = PRVCColors.Unverified,
    validationError = PRVCColors.ValidationError,
    unreadBadge = PRVCColors.UnreadBadge,
    selectionBlue = PRVCColors.SelectionBlue,
    onlineGreen = PRVCColors.OnlineGreen,
    warningOrange = PRVCColors.WarningOrange,
    errorBannerRed = PRVCColors.ErrorBannerRed,
    glassBorderWidth = 0.10f,
    cardGlass = PRVCColors.ContactCardGlassLight,
    cardGlassActive = PRVCColors.ContactCardGlassActiveLight,
    avatarGlass = PRVCColors.AvatarGlassLight,
    swipeActionMute = PRVCColors.SwipeMuteGrey,
    userBubbleFrom = Color.White,                         // white
    userBubbleTo = Color(0xFFF0F0F2),                     // #F0F0F2
    userBubbleContent = PRVCColors.TextPrimaryLight,
    partnerBubbleFrom = Color(0x1A666D77),                 // 10% grey
    partnerBubbleContent = PRVCColors.TextPrimaryLight,
)

/**
 * Its default is the dark set, so a read outside any PRVCTheme gets dark extended colors instead
 * of failing. As a static local, a new provided value recomposes the whole provided subtree rather
 * than tracking individual readers, which only happens when darkTheme flips.
 */
val LocalPRVCColors = staticCompositionLocalOf { DarkExtendedColors }

/**
 * Extension on the MaterialTheme object so callers can write MaterialTheme.prvcColors next to
 * colorScheme. The getter is composable because it reads the composition local and returns the
 * value from the nearest provider.
 */
val MaterialTheme.prvcColors: PRVCExtendedColors
    @Composable
    get() = LocalPRVCColors.current

@Composable
fun PRVCTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme =
        when {
            darkTheme -> DarkColorScheme
            else -> LightColorScheme
        }

    // Keyed on the same flag as colorScheme, so the Material slots and the extended colors always
    // come from the same mode.
    val extendedColors =
        when {
            darkTheme -> DarkExtendedColors
            else -> LightExtendedColors
        }

    val view = LocalView.current
    // Skips the window changes when the view runs in edit mode, such as a layout preview, where
    // there is no real Activity window to change.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar settings are applied
        // again whenever darkTheme changes and recomposes this function.
        SideEffect {
            // Reaches the window by treating the view's context as the Activity itself, so the
            // theme has to be hosted in that Activity's own view hierarchy.
            val window = (view.context as Activity).window
            window.statusBarColor = Color.Transparent.toArgb()
            window.navigationBarColor = Color.Transparent.toArgb()
            // A true value asks for dark bar icons on a light background. A light theme (darkTheme
            // false) therefore gets dark icons over the transparent bars, and a dark theme gets
            // light ones.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // The provider wraps MaterialTheme so that the content lambda sees both the Material scheme
    // and the extended colors.
    CompositionLocalProvider(LocalPRVCColors provides extendedColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content,
        )
    }
}
