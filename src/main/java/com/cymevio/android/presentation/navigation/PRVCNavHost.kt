/*
 * Builds the app's navigation graph and feeds two app-wide event streams from MainViewModel into
 * it. While the host is in composition, incoming call events go to onStartCall, and deep-link
 * contact ids go to a collector that can navigate. Each route's content is a wrapper object,
 * created when the graph is built, with the NavHostController and, where needed, onStartCall. The
 * wrapper is then called with the composable lambda's receiver scope and back stack entry. Routes
 * tied to a contact declare contactId as a string argument.
 */
package com.cymevio.android.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.cymevio.android.presentation.MainViewModel

@Composable
fun PRVCNavHost(
    onStartCall: (contactId: String, isVideo: Boolean, isIncoming: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
    startDestination: String = Screen.Login.route,
    mainViewModel: MainViewModel = hiltViewModel()
) {
    // Keyed on Unit, the collection starts when the host enters composition, is not restarted by
    // recomposition and is cancelled when the host leaves composition.
    LaunchedEffect(Unit) {
        // Every event is reported as incoming, and the event's hasVideo becomes isVideo; for
        // example, a video call event for contact "a" becomes onStartCall("a", true, true).
        mainViewModel.incomingCallEvents.collect { event ->
            onStartCall(event.contactId, event.hasVideo, true)
        }
    }

    // This collection needs its own effect because collect suspends while the flow is active, so
    // it would not start if it came after the call collection in the same block.
    LaunchedEffect(Unit) {
        // Opens a chat for a notification tapped while the app is past login; on Login the link
        // stays pending for the login success callback.
        mainViewModel.deepLinkContactId.collect(
            PRVCNavHostDeepLinkCollector(navController, mainViewModel)
        )
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier
    ) {
        // Each route's content is its wrapper; the wrappers hold the screens' callbacks.
        // LoginScreen's wrapper gets the same MainViewModel instance used for the call and
        // deep-link collectors above.
        val login = PRVCNavHostLoginComposable(navController, mainViewModel)
        // Home, Chat and ContactDetails receive onStartCall, so their screens start calls through
        // the same callback the host's caller supplied.
        val home = PRVCNavHostHomeRoute(navController, onStartCall)
        val addContact = PRVCNavHostAddContactRoute(navController)
        val settings = SettingsDestination(navController)
        val accountSettings = AccountSettingsDestination(navController)
        val securitySettings = SecuritySettingsDestination(navController)
        val passcodeChange = PasscodeChangeDestination(navController)
        val messageSettings = MessageSettingsDestination(navController)
        val dataStorage = PRVCNavHostDataStorageDestination(navController)
        val filesList = PRVCNavHostFilesListComposable(navController)
        val storageSettings = PRVCNavHostStorageSettingsComposable(navController)
        val partnerFiles = PRVCNavHostPartnerFilesComposable(navController)
        val profile = PRVCNavHostProfileComposable(navController)
        val chat = PRVCNavHostChatComposable(navController, onStartCall)
        val chatInfo = PRVCNavHostChatInfoRoute(navController)
        val contactDetails = PRVCNavHostContactDetailsRoute(navController, onStartCall)

        // Each route calls its wrapper with the lambda's receiver scope and the route's
        // NavBackStackEntry.
        composable(Screen.Login.route) { login(this, it) }

        composable(Screen.Home.route) { home(this, it) }

        composable(Screen.AddContact.route) { addContact(this, it) }

        composable(Screen.Settings.route) { settings(this, it) }

        composable(Screen.AccountSettings.route) { accountSettings(this, it) }

        composable(Screen.SecuritySettings.route) { securitySettings(this, it) }

        composable(Screen.PasscodeChange.route) { passcodeChange(this, it) }

        composable(Screen.MessageSettings.route) { messageSettings(this, it) }

        // This wrapper is called inside with(dataStorage), so an invoke declared in its type can
        // resolve on the composable scope, with the entry as its argument.
        composable(Screen.DataStorageSettings.route) { entry ->
            with(dataStorage) { this@composable.invoke(entry) }
        }

        composable(Screen.FilesList.route) { filesList(this, it) }

        composable(Screen.StorageSettings.route) { storageSettings(this, it) }

        // Like the contact routes below, this route reads contactId from the route path as a
        // string into the entry's arguments.
        composable(
            route = Screen.PartnerFiles.route,
            arguments = listOf(navArgument("contactId") { type = NavType.StringType })
        ) {
            partnerFiles(this, it)
        }

        composable(Screen.Profile.route) { profile(this, it) }

        // The argument name must match the placeholder in Chat.route; the screen's view model
        // reads it from its SavedStateHandle.
        composable(
            route = Screen.Chat.route,
            arguments = listOf(navArgument("contactId") { type = NavType.StringType })
        ) {
            chat(this, it)
        }

        composable(
            route = Screen.ChatInfo.route,
            arguments = listOf(navArgument("contactId") { type = NavType.StringType })
        ) {
            chatInfo(this, it)
        }

        composable(
            route = Screen.ContactDetails.route,
            arguments = listOf(navArgument("contactId") { type = NavType.StringType })
        ) {
            contactDetails(this, it)
        }
    }
}
