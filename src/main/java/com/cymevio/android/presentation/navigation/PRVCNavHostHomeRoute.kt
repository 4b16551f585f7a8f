package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.home.HomeScreen

// Destination content for the home screen; its callbacks are remembered per nav controller and call starter.
internal class PRVCNavHostHomeRoute(
    private val navController: NavHostController,
    private val onStartCall: (String, Boolean, Boolean) -> Unit,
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
            "C110@5400L111,113@5554L87,116@5682L85,119@5799L102,109@5353L562:PRVCNavHost.kt#cw58c7",
        )
        if (isTraceInProgress()) {
            traceEventStart(
                -853743920,
                changed,
                -1,
                "com.cymevio.android.presentation.navigation.PRVCNavHost.<anonymous>.<anonymous>.<anonymous> (PRVCNavHost.kt:109)",
            )
        }
        currentComposer.startReplaceGroup(-1969487247)
        sourceInformation(currentComposer, "CC(remember):PRVCNavHost.kt#9igjgp")
        val controller = navController
        val invalid = currentComposer.changedInstance(controller)
        var value = currentComposer.rememberedValue()

        if (invalid || value === Composer.Empty) {
            value = { contactId: String ->
                navController.navigate(Screen.Chat.createRoute(contactId))
                Unit
            }

            currentComposer.updateRememberedValue(value)
        }

        val onChat = value as (String) -> Unit
        currentComposer.endReplaceGroup()

        currentComposer.startReplaceGroup(-1969482343)
        sourceInformation(currentComposer, "CC(remember):PRVCNavHost.kt#9igjgp")
        val controller2 = navController
        val invalid2 = currentComposer.changedInstance(controller2)
        var value2 = currentComposer.rememberedValue()

        if (invalid2 || value2 === Composer.Empty) {
            value2 = {
                navController.navigate(Screen.AddContact.route)
                Unit
            }

            currentComposer.updateRememberedValue(value2)
        }

        val onAddContact = value2 as () -> Unit
        currentComposer.endReplaceGroup()

        currentComposer.startReplaceGroup(-1969478249)
        sourceInformation(currentComposer, "CC(remember):PRVCNavHost.kt#9igjgp")
        val controller3 = navController
        val invalid3 = currentComposer.changedInstance(controller3)
        var value3 = currentComposer.rememberedValue()

        if (invalid3 || value3 === Composer.Empty) {
            value3 = {
                navController.navigate(Screen.Settings.route)
                Unit
            }

            currentComposer.updateRememberedValue(value3)
        }

        val onSettings = value3 as () -> Unit
        currentComposer.endReplaceGroup()

        currentComposer.startReplaceGroup(-1969474488)
        sourceInformation(currentComposer, "CC(remember):PRVCNavHost.kt#9igjgp")
        val startCall = onStartCall
        val invalid4 = currentComposer.changed(startCall)
        var value4 = currentComposer.rememberedValue()

        if (invalid4 || value4 === Composer.Empty) {
            value4 = { contactId: String, hasVideo: Boolean ->
                onStartCall(contactId, hasVideo, false)
                Unit
            }

            currentComposer.updateRememberedValue(value4)
        }

        val onVideoCall = value4 as (String, Boolean) -> Unit
        currentComposer.endReplaceGroup()

        HomeScreen(
            onChat,
            onAddContact,
            onSettings,
            onVideoCall,
            null,
            composer,
            ((0 shl 6) and 896) or ((0 shl 3) and 112),
            16,
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
