/*
 * Renders the top-level settings screen and maps each of its seven callbacks to a navigation
 * action on the held controller. Five push a settings sub-route, back pops one entry, and logout
 * navigates to Login the same way SecuritySettingsDestination does.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cymevio.android.presentation.screens.settings.SettingsScreen

/**
 * Settings 화면 destination
 */
@Suppress("unused")
class SettingsDestination(private val navController: NavHostController) {
    /**
     * Every callback is remembered with navController as key, so it is rebuilt only when a
     * different controller is supplied.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onBackClick: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Sub-screens are pushed onto the stack, so their back action, popBackStack, lands here
        // again.
        val onAccountClick: () -> Unit = remember(navController) { { navController.navigate(Screen.AccountSettings.route) } }
        val onSecurityClick: () -> Unit = remember(navController) { { navController.navigate(Screen.SecuritySettings.route) } }
        val onMessageClick: () -> Unit = remember(navController) { { navController.navigate(Screen.MessageSettings.route) } }
        val onDataStorageClick: () -> Unit = remember(navController) { { navController.navigate(Screen.DataStorageSettings.route) } }
        val onStorageClick: () -> Unit = remember(navController) { { navController.navigate(Screen.StorageSettings.route) } }
        val onLogoutClick: () -> Unit = remember(navController) {
            {
                // Same navigation as the security logout: entries up to destination id 0 are
                // popped inclusively, then Login is pushed.
                navController.navigate(Screen.Login.route) {
                    popUpTo(0) { inclusive = true }
                }
            }
        }

        SettingsScreen(
            onBackClick = onBackClick,
            onAccountClick = onAccountClick,
            onSecurityClick = onSecurityClick,
            onMessageClick = onMessageClick,
            onDataStorageClick = onDataStorageClick,
            onStorageClick = onStorageClick,
            onLogoutClick = onLogoutClick
        )
    }
}
