/*
 * Renders the account settings screen as a navigation destination, giving it a back action that
 * pops the current entry off the held NavHostController's back stack.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cymevio.android.presentation.screens.settings.AccountSettingsScreen

@Suppress("unused")
class AccountSettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keyed on navController, so recomposition reuses one lambda; the Boolean from
        // popBackStack is dropped because the lambda is typed Unit.
        val onBackClick: () -> Unit = remember(navController) { { navController.popBackStack() } }

        AccountSettingsScreen(
            onBackClick = onBackClick
        )
    }
}
