/*
 * Maps the contact details destination onto ContactDetailsScreen. Back pops the stack, and chat
 * pushes the chat route built from the contact id. A call does no navigation here and passes the
 * id and video flag to onStartCall with its third argument fixed to false.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.contacts.ContactDetailsScreen

// Destination content for the contact details screen; its callbacks are remembered per nav controller and call starter.
internal class PRVCNavHostContactDetailsRoute(
    private val navController: NavHostController,
    private val onStartCall: (String, Boolean, Boolean) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onChat: (String) -> Unit = remember(navController) {
            { contactId -> navController.navigate(Screen.Chat.createRoute(contactId)) }
        }
        // Captures only onStartCall, so a different starter passed in yields a new lambda. For
        // example, ("c1", true) becomes onStartCall("c1", true, false).
        val onVideoCall: (String, Boolean) -> Unit = remember(onStartCall) {
            { contactId, isVideo -> onStartCall(contactId, isVideo, false) }
        }

        ContactDetailsScreen(
            onBack,
            onChat,
            onVideoCall,
        )
    }
}
