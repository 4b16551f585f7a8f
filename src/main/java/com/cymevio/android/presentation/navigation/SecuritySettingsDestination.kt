/*
 * Renders the security settings screen and turns its three actions into navigation on the held
 * controller: back pops one entry, passcode change pushes the PasscodeChange route, and logout
 * opens Login after popping entries.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cymevio.android.presentation.screens.settings.SecuritySettingsScreen

@Suppress("unused")
class SecuritySettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onBackClick: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Pushes on top of this screen, so the pop in PasscodeChangeDestination returns here.
        val onPasscodeChangeClick: () -> Unit = remember(navController) { { navController.navigate(Screen.PasscodeChange.route) } }
        val onLogoutClick: () -> Unit = remember(navController) {
            {
                navController.navigate(Screen.Login.route) {
                    // Pops entries up to and including destination id 0 before Login is pushed;
                    // these options apply only to this navigate call.
                    popUpTo(0) { inclusive = true }
                }
            }
        }

        SecuritySettingsScreen(
            onBackClick = onBackClick,
            onPasscodeChangeClick = onPasscodeChangeClick,
            onLogoutClick = onLogoutClick
        )
    }
}
