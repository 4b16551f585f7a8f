/*
 * Shows the profile destination, whose only callback, back, pops the navigation stack to leave the
 * profile.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.profile.ProfileScreen

/** Profile route body. */
@PublishedApi
internal class PRVCNavHostProfileComposable(
    private val navController: NavHostController,
) {

    /**
     * The body runs with the animated scope as receiver, matching a navigation composable()
     * content lambda.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) = with(animatedContentScope) {
        // The screen is named by its full package path, and back is its only wired action.
        com.cymevio.android.presentation.screens.profile.ProfileScreen(
            onBackClick = { navController.popBackStack() },
        )
    }
}
