/*
 * Renders the chat destination and turns its callbacks into navigation: back pops the stack, the
 * contact-info action pushes a ChatInfo route for that contact, and call requests go to the
 * injected onStartCall.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.chat.ChatScreen

/**
 * Owns the Screen.Chat composable lambda body.
 */
@PublishedApi
internal class PRVCNavHostChatComposable(
    private val navController: NavHostController,
    private val onStartCall: (String, Boolean, Boolean) -> Unit,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) = with(animatedContentScope) {
        // ChatScreen reports only the partner ID and the video flag, so the third argument is
        // always false for calls started from chat.
        ChatScreen(
            onBackClick = { navController.popBackStack() },
            onStartCall = { partnerId, isVideo ->
                onStartCall(partnerId, isVideo, false)
            },
            onNavigateToContactInfo = { contactId ->
                navController.navigate(Screen.ChatInfo.createRoute(contactId))
            },
        )
    }
}
