/*
 * Shows the storage settings destination, with back popping the stack and a partner action pushing
 * that partner's files route.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.storage.StorageSettingsScreen

/** Storage settings route body. */
@PublishedApi
internal class PRVCNavHostStorageSettingsComposable(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) = with(animatedContentScope) {
        // Partner files is pushed above storage settings, so popping from there returns to this
        // screen; the partner ID reaches the route only through Screen.PartnerFiles.createRoute.
        StorageSettingsScreen(
            onBackClick = { navController.popBackStack() },
            onNavigateToPartnerFiles = { partnerId ->
                navController.navigate(Screen.PartnerFiles.createRoute(partnerId))
            },
        )
    }
}
