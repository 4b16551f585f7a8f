/*
 * Maps the home destination onto HomeScreen. Chat, add contact and settings each push a new entry
 * above Home through the nav controller. A call skips navigation and goes straight to onStartCall
 * with its third argument set to false.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.home.HomeScreen

// Destination content for the home screen; its callbacks are remembered per nav controller and call starter.
internal class PRVCNavHostHomeRoute(
    private val navController: NavHostController,
    private val onStartCall: (String, Boolean, Boolean) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Navigates with no popUpTo or single top option, so each call adds an entry and back from
        // the chat lands on Home again.
        val onChat: (String) -> Unit = remember(navController) {
            { contactId -> navController.navigate(Screen.Chat.createRoute(contactId)) }
        }
        val onAddContact: () -> Unit = remember(navController) {
            { navController.navigate(Screen.AddContact.route) }
        }
        val onSettings: () -> Unit = remember(navController) {
            { navController.navigate(Screen.Settings.route) }
        }
        // Calls placed from Home are outgoing.
        val onVideoCall: (String, Boolean) -> Unit = remember(onStartCall) {
            { contactId, hasVideo -> onStartCall(contactId, hasVideo, false) }
        }

        // The callbacks are passed by position, so their order must match HomeScreen's parameter
        // order.
        HomeScreen(
            onChat,
            onAddContact,
            onSettings,
            onVideoCall,
        )
    }
}
