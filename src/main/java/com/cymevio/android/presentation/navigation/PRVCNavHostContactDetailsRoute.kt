package com.cymevio.android.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cymevio.android.presentation.screens.contacts.ContactDetailsScreen

// Destination content for the contact details screen; its callbacks are remembered per nav controller and call starter.
internal class PRVCNavHostContactDetailsRoute(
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
            "C300@12210L32,301@12279L111,304@12422L102,299@12155L383:PRVCNavHost.kt#cw58c7",
        )
        if (isTraceInProgress()) {
            traceEventStart(
                -1939616887,
                changed,
                -1,
                "com.cymevio.android.presentation.navigation.PRVCNavHost.<anonymous>.<anonymous>.<anonymous> (PRVCNavHost.kt:299)",
            )
        }
        currentComposer.startReplaceGroup(-1969269406)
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
        val onBack = value as Function0<Unit>
        currentComposer.endReplaceGroup()
        currentComposer.startReplaceGroup(-1969267119)
        sourceInformation(currentComposer, "CC(remember):PRVCNavHost.kt#9igjgp")
        val controller2 = navController
        val invalid2 =
            currentComposer.changedInstance(controller2)
        val remembered2 = currentComposer.rememberedValue()
        var value2 = remembered2
        if (invalid2 || remembered2 === Composer.Empty) {
            val cache2 = { contactId: String ->
                navController.navigate(Screen.Chat.createRoute(contactId))
                Unit
            }
            currentComposer.updateRememberedValue(cache2)
            value2 = cache2
        }
        val onChat = value2 as Function1<String, Unit>
        currentComposer.endReplaceGroup()
        currentComposer.startReplaceGroup(-1969262552)
        sourceInformation(currentComposer, "CC(remember):PRVCNavHost.kt#9igjgp")

        val startCall = onStartCall
        val invalid3 = currentComposer.changed(startCall)
        val remembered3 = currentComposer.rememberedValue()
        var value3 = remembered3
        if (invalid3 || remembered3 === Composer.Empty) {
            val cache3 = { contactId: String, isVideo: Boolean ->
                onStartCall(contactId, isVideo, false)
            }
            currentComposer.updateRememberedValue(cache3)
            value3 = cache3
        }
        val onVideoCall = value3 as Function2<String, Boolean, Unit>
        currentComposer.endReplaceGroup()
        ContactDetailsScreen(
            onBack,
            onChat,
            onVideoCall,
            null,
            composer,
            (0 shl 9) and 7168 or (0 shl 3) and 112,
            8,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
