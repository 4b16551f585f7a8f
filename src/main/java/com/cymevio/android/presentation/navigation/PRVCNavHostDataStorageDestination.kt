/*
 * Shows DataStorageSettingsScreen as a navigation destination, invoked with an
 * AnimatedContentScope receiver and a back-stack entry, and sends its back action to the held
 * NavHostController.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cymevio.android.presentation.screens.settings.DataStorageSettingsScreen

class PRVCNavHostDataStorageDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Keyed on navController, remember returns the same lambda across recompositions until the
        // controller instance changes.
        val navigateBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        DataStorageSettingsScreen(
            onNavigateBack = navigateBack
        )
    }
}
