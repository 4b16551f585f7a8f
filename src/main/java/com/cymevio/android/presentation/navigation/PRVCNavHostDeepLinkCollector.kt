package com.cymevio.android.presentation.navigation

import androidx.navigation.NavHostController
import com.cymevio.android.presentation.MainViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that navigates to a pending deep-link chat once the user is past login.
 */
@PublishedApi
internal class PRVCNavHostDeepLinkCollector(
    private val navController: androidx.navigation.NavHostController,
    private val mainViewModel: MainViewModel,
) : FlowCollector<String> {

    /**
     * Navigates using the ID held in mainViewModel, not the emitted value, so one pending link
     * opens one chat.
     */
    override suspend fun emit(contactId: String) {
        // Only act once a destination exists and it is not the login screen
        val currentRoute = navController.currentDestination?.route
        // Returning before consuming keeps the link pending, so the Login success callback can
        // still open it.
        if (currentRoute == null || currentRoute == Screen.Login.route) return

        // Consume the pending deep-link ID
        val pendingId = mainViewModel.consumePendingDeepLink() ?: return

        // Navigate to Chat with the deep-link contact ID
        navController.navigate(Screen.Chat.createRoute(pendingId)) {
            // Avoids stacking a second Chat entry if Chat is already on top.
            launchSingleTop = true
        }
    }
}
