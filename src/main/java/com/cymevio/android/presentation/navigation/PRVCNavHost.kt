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
    // Keyed on Unit, so this collector starts once and runs as long as the host stays in
    // composition. Each flow needs its own effect because collect suspends indefinitely.
    LaunchedEffect(Unit) {
        // Events from this flow are always reported as incoming; the event's hasVideo becomes
        // isVideo.
        mainViewModel.incomingCallEvents.collect { event ->
            onStartCall(event.contactId, event.hasVideo, true)
        }
    }

    LaunchedEffect(Unit) {
        mainViewModel.deepLinkContactId.collect { contactId ->
            navController.navigate(Screen.Chat.createRoute(contactId)) {
                // Prevents stacking a second copy of the chat when the same route is already on
                // top.
                launchSingleTop = true
            }
            // Cleared after navigating so a value held for later collectors does not trigger the
            // same navigation again.
            mainViewModel.clearDeepLink()
        }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier
    ) {
        // LoginScreen gets the same MainViewModel instance used for the call and deep-link
        // collectors above.
        composable(Screen.Login.route) {
            LoginScreen(
                navController = navController,
                mainViewModel = mainViewModel
            )
        }

        composable(Screen.Home.route) {
            HomeScreen(
                navController = navController,
                onStartCall = onStartCall
            )
        }

        composable(Screen.AddContact.route) {
            AddContactScreen(navController = navController)
        }

        composable(Screen.Settings.route) {
            SettingsScreen(navController = navController)
        }

        composable(Screen.AccountSettings.route) {
            AccountSettingsScreen(navController = navController)
        }

        composable(Screen.SecuritySettings.route) {
            SecuritySettingsScreen(navController = navController)
        }

        composable(Screen.PasscodeChange.route) {
            PasscodeChangeScreen(navController = navController)
        }

        composable(Screen.MessageSettings.route) {
            MessageSettingsScreen(navController = navController)
        }

        composable(Screen.DataStorageSettings.route) {
            DataStorageSettingsScreen(navController = navController)
        }

        composable(Screen.FilesList.route) {
            FilesListScreen(navController = navController)
        }

        composable(Screen.StorageSettings.route) {
            StorageSettingsScreen(navController = navController)
        }

        composable(
            route = Screen.PartnerFiles.route,
            arguments = listOf(navArgument("contactId") { type = NavType.StringType })
        ) {
            PartnerFilesScreen(navController = navController)
        }

        composable(Screen.Profile.route) {
            ProfileScreen(navController = navController)
        }

        // The argument name must match the placeholder in Chat.route. ChatScreen is passed no id
        // here.
        composable(
            route = Screen.Chat.route,
            arguments = listOf(navArgument("contactId") { type = NavType.StringType })
        ) {
            ChatScreen(
                navController = navController,
                onStartCall = onStartCall
            )
        }

        composable(
            route = Screen.ChatInfo.route,
            arguments = listOf(navArgument("contactId") { type = NavType.StringType })
        ) {
            ChatInfoScreen(navController = navController)
        }

        composable(
            route = Screen.ContactDetails.route,
            arguments = listOf(navArgument("contactId") { type = NavType.StringType })
        ) {
            ContactDetailsScreen(
                navController = navController,
                onStartCall = onStartCall
            )
        }
    }
}
