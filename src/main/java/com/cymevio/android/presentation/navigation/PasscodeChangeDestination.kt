/*
 * Renders the passcode change screen as a destination; both its back and done actions pop the
 * current entry, returning to the screen that pushed this route.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cymevio.android.presentation.screens.settings.PasscodeChangeScreen

@Suppress("unused")
class PasscodeChangeDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Remembered per navController, so the screen gets a stable callback across
        // recompositions.
        val onBackClick: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // 암호 변경 완료 시 설정으로 돌아감
        val onDoneClick: () -> Unit = remember(navController) { { navController.popBackStack() } }

        // Both callbacks pop exactly one entry and neither passes a result back to the previous
        // screen.
        PasscodeChangeScreen(
            onBackClick = onBackClick,
            onDoneClick = onDoneClick
        )
    }
}
