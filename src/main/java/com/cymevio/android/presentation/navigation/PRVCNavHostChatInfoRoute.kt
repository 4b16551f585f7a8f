package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoScreen

// Destination content for the chat info screen; its callbacks are remembered per nav controller.
internal class PRVCNavHostChatInfoRoute(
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
        // Back to Home, dropping the chat and its info screen from the stack.
        val onNavigateHome: () -> Unit = remember(navController) {
            {
                navController.navigate(Screen.Home.route) {
                    popUpTo(Screen.Home.route) {
                        inclusive = false
                    }
                    launchSingleTop = true
                }
            }
        }

        ChatInfoScreen(
            onBack,
            onNavigateHome,
        )
    }
}
