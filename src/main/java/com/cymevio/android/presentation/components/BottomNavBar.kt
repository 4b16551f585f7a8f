package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.cymevio.android.R
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Bottom navigation bar with Contacts and Settings glass buttons.
 * When showAddButton is true, also renders a green add-contact button aligned to the center-end of the bar.
 * @param onContactsClick Called when the Contacts button is tapped.
 * @param onSettingsClick Called when the Settings button is tapped.
 * @param onAddContactClick Called when the green add-contact button is tapped.
 * @param showAddButton When true, renders the green add-contact button at the end of the bar.
 * @param activeTab Which tab to highlight.
 * @param modifier [Modifier] applied to the root Box.
 */
@Composable
fun BottomNavBar(
    onContactsClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onAddContactClick: () -> Unit = {},
    showAddButton: Boolean = false,
    activeTab: NavTab = NavTab.CONTACTS,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.prvcColors

    // Navigation-bar insets are applied before the 16dp/8dp padding, so the padding is added on
    // top of the system bar area. The centered Row and the end-aligned add button share this Box
    // and are placed independently of each other.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // Glass nav buttons (Contacts + Settings)
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Contacts button
            NavButton(
                iconResId = R.drawable.ic_profile_2user,
                contentDescription = stringResource(R.string.contacts),
                isActive = activeTab == NavTab.CONTACTS,
                activeColor = colors.accentBlue,
                glassColor = colors.glass,
                iconTint = colors.textPrimary,
                onClick = onContactsClick
            )

            // Settings button (always visible in glass navbar)
            NavButton(
                iconResId = R.drawable.ic_setting,
                contentDescription = stringResource(R.string.settings),
                isActive = activeTab == NavTab.SETTINGS,
                activeColor = colors.accentBlue,
                glassColor = colors.glass,
                iconTint = colors.textPrimary,
                onClick = onSettingsClick
            )
        }

        // Green add-contact button at the end of the bar
        if (showAddButton) {
            // Always passed as active, so it always shows the green fill with no shadow, whatever
            // activeTab is.
            NavButton(
                iconResId = R.drawable.ic_add,
                contentDescription = stringResource(R.string.add_contact),
                isActive = true,
                activeColor = colors.accentGreen,
                glassColor = colors.glass, // unused when isActive
                iconTint = colors.onAccentGreen,
                onClick = onAddContactClick,
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }
    }
}

/**
 * Circular icon button used in the bottom navbar.
 */
@Composable
private fun NavButton(
    iconResId: Int,
    contentDescription: String,
    isActive: Boolean,
    activeColor: Color,
    glassColor: Color,
    iconTint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Active buttons use the solid accent color. Inactive ones use the glass color and the 6dp
    // shadow.
    val bgColor = if (isActive) activeColor else glassColor
    // Modifier order matters here. The shadow comes before clip so it is drawn outside the circle
    // and not cut off. Clip comes before background and clickable, so both the fill and the touch
    // ripple stay inside the circle. The caller's modifier is applied first, so alignment from
    // BottomNavBar wraps the whole 64dp button.
    Box(
        modifier = modifier
            .size(64.dp)
            .shadow(
                elevation = if (isActive) 0.dp else 6.dp, // Active buttons have no elevation
                shape = CircleShape,
                ambientColor = Color(0x05000000),
                spotColor = Color(0x05000000)
            )
            .clip(CircleShape)
            .background(bgColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // A 24dp icon centered in the 64dp circle leaves 20dp on each side.
        Icon(
            painter = painterResource(iconResId),
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = iconTint
        )
    }
}

/**
 * This preview shows the add button. The light preview hides it, so both branches of showAddButton
 * are rendered.
 */
@Preview(showBackground = true, name = "BottomNavBar — Dark")
@Composable
private fun BottomNavBarDarkPreview() {
    PRVCTheme(darkTheme = true) {
        BottomNavBar(
            onContactsClick = {},
            onSettingsClick = {},
            onAddContactClick = {},
            showAddButton = true,
            activeTab = NavTab.CONTACTS
        )
    }
}

@Preview(showBackground = true, name = "BottomNavBar — Light")
@Composable
private fun BottomNavBarLightPreview() {
    PRVCTheme(darkTheme = false) {
        BottomNavBar(
            onContactsClick = {},
            onSettingsClick = {},
            showAddButton = false,
            activeTab = NavTab.CONTACTS
        )
    }
}
