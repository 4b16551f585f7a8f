/*
 * Renders the message settings screen as a navigation destination, whose only action, back, pops
 * the current entry off the held NavHostController's back stack.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cymevio.android.presentation.screens.settings.MessageSettingsScreen

@Suppress("unused")
class MessageSettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keyed on navController, so recomposition reuses one lambda; the Boolean from
        // popBackStack is dropped because the lambda is typed Unit.
        val onBackClick: () -> Unit = remember(navController) { { navController.popBackStack() } }

        MessageSettingsScreen(
            onBackClick = onBackClick
        )
    }
}
