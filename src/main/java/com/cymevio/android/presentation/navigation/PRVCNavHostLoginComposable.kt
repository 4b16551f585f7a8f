/*
 * Shows the login destination and, on success, replaces Login with Home, then opens any deep-link
 * chat that was held back until login finished.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.MainViewModel
import com.cymevio.android.presentation.screens.login.LoginScreen

/**
 * Owns the AnimatedContent composable() lambda body for [Screen.Login].
 */
@PublishedApi
internal class PRVCNavHostLoginComposable(
    private val navController: NavHostController,
    private val mainViewModel: MainViewModel,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) = with(animatedContentScope) {
        // Two navigations happen on success, and their order matters: Home first, then the pending
        // chat on top of it.
        LoginScreen(
            onLoginSuccess = {
                navController.navigate(Screen.Home.route) {
                    // Removing Login inclusively keeps it off the back stack, so Back from Home
                    // does not return to the login screen.
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
                // Post-login deep-link drain: after login navigates to Home,
                // open the pending chat, if any.
                mainViewModel.consumePendingDeepLink()?.let { contactId ->
                    navController.navigate(Screen.Chat.createRoute(contactId)) {
                        // If consumePendingDeepLink returns null, nothing more happens. Otherwise
                        // the chat lands above Home, and single-top avoids a duplicate entry when
                        // that route is already on top.
                        launchSingleTop = true
                    }
                }
            },
        )
    }
}
