/*
 * Shows the partner files destination, whose only callback, back, pops the navigation stack to
 * return to the screen beneath.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.storage.PartnerFilesScreen

/** Partner files route body. */
@PublishedApi
internal class PRVCNavHostPartnerFilesComposable(
    private val navController: NavHostController,
) {

    /**
     * The body runs with the animated scope as receiver, so it fits a navigation composable()
     * content lambda.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) = with(animatedContentScope) {
        // The partner ID in the route is not passed here, so the screen gets only the back action.
        PartnerFilesScreen(
            onBackClick = { navController.popBackStack() },
        )
    }
}
