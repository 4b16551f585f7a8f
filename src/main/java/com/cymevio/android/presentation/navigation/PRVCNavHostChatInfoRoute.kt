package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.chatinfo.ChatInfoScreen

// Destination content for the chat info screen; its callbacks are remembered per nav controller.
internal class PRVCNavHostChatInfoRoute(
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        val currentComposer: Composer = composer
        val dirty: Int = changed
        sourceInformation(currentComposer, "C276@11211L32,277@11280L178,275@11162L310:PRVCNavHost.kt#cw58c7")
        if (isTraceInProgress()) {
            traceEventStart(
                845328584,
                dirty,
                -1,
                "com.cymevio.android.presentation.navigation.PRVCNavHost.<anonymous>.<anonymous>.<anonymous> (PRVCNavHost.kt:275)",
            )
        }
        currentComposer.startReplaceGroup(-1969301374)
        sourceInformation(currentComposer, "CC(remember):PRVCNavHost.kt#9igjgp")
        val controller = navController
        val invalid =
            currentComposer.changedInstance(controller)
        val remembered = currentComposer.rememberedValue()
        var value = remembered
        if (invalid || remembered === Composer.Empty) {
            val cache = { navController.popBackStack(); Unit }
            currentComposer.updateRememberedValue(cache)
            value = cache
        }
        val onBack = value as () -> Unit
        currentComposer.endReplaceGroup()
        currentComposer.startReplaceGroup(-1969299020)
        sourceInformation(currentComposer, "CC(remember):PRVCNavHost.kt#9igjgp")
        val controller2 = navController
        val invalid2 =
            currentComposer.changedInstance(controller2)
        val remembered2 = currentComposer.rememberedValue()
        var value2 = remembered2
        if (invalid2 || remembered2 === Composer.Empty) {
            val cache2 =
                {
                    navController.navigate(Screen.Home.route) {
                        popUpTo(Screen.Home.route) {
                            inclusive = false
                        }
                    }
                    Unit
                }
            currentComposer.updateRememberedValue(cache2)
            value2 = cache2
        }
        currentComposer.endReplaceGroup()
        ChatInfoScreen(
            onBack,
            value2 as () -> Unit,
            null,
            composer,
            (0 shl 6) and 896 or (0 shl 3) and 112,
            4,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
