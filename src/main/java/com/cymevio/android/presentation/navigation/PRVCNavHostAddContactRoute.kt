/*
 * Turns the add contact destination into a call to AddContactScreen, and treats leaving and saving
 * alike: each pops the current entry off the back stack and returns to whatever entry lies beneath
 * it.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.contacts.AddContactScreen

// Destination content for the add contact screen; both callbacks pop back once remembered per nav controller.
internal class PRVCNavHostAddContactRoute(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // The saved string is ignored, so saving returns exactly as back does and hands nothing on
        // to the previous entry.
        val onSaved: (String) -> Unit = remember(navController) {
            { _ -> navController.popBackStack() }
        }

        AddContactScreen(
            onBack,
            onSaved,
        )
    }
}
