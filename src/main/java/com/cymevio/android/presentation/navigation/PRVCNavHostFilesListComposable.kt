/*
 * Shows the files list destination and wires its only callback, back, to popping the navigation
 * stack.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.files.FilesListScreen

/**
 * Owns the AnimatedContent composable() lambda body for [Screen.FilesList].
 */
@PublishedApi
internal class PRVCNavHostFilesListComposable(
    private val navController: NavHostController,
) {

    /**
     * The body runs with the animated scope as receiver, matching the shape of a navigation
     * composable() content lambda.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) = with(animatedContentScope) {
        // popBackStack returns whether an entry was removed, and that result is ignored here.
        FilesListScreen(
            onBackClick = { navController.popBackStack() },
        )
    }
}
