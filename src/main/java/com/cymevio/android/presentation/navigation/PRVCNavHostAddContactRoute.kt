package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.contacts.AddContactScreen

// Destination content for the add contact screen; both callbacks pop back once remembered per nav controller.
internal class PRVCNavHostAddContactRoute(
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        val currentComposer: Composer = composer
        sourceInformation(
            currentComposer,
            "C128@6066L32,129@6133L68,127@6015L200:PRVCNavHost.kt#cw58c7",
        )
        if (isTraceInProgress()) {
            traceEventStart(
                656277905,
                changed,
                -1,
                "com.cymevio.android.presentation.navigation.PRVCNavHost.<anonymous>.<anonymous>.<anonymous> (PRVCNavHost.kt:127)",
            )
        }
        currentComposer.startReplaceGroup(-1969466014)
        sourceInformation(currentComposer, "CC(remember):PRVCNavHost.kt#9igjgp")
        val controller = navController
        val invalid = currentComposer.changedInstance(controller)
        var value = currentComposer.rememberedValue()

        if (invalid || value === Composer.Empty) {
            value = {
                navController.popBackStack()
                Unit
            }

            currentComposer.updateRememberedValue(value)
        }

        val onBack = value as () -> Unit
        currentComposer.endReplaceGroup()

        currentComposer.startReplaceGroup(-1969463834)
        sourceInformation(currentComposer, "CC(remember):PRVCNavHost.kt#9igjgp")
        val controller2 = navController
        val invalid2 = currentComposer.changedInstance(controller2)
        var value2 = currentComposer.rememberedValue()

        if (invalid2 || value2 === Composer.Empty) {
            value2 = { _: String ->
                navController.popBackStack()
                Unit
            }

            currentComposer.updateRememberedValue(value2)
        }

        val onSaved = value2 as (String) -> Unit
        currentComposer.endReplaceGroup()

        AddContactScreen(
            onBack,
            onSaved,
            null,
            composer,
            ((0 shl 6) and 896) or ((0 shl 3) and 112),
            4,
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
