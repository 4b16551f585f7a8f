/*
 * Lists every navigation route as a string on a sealed hierarchy of singletons. Plain screens use
 * a fixed route. The four contact-bound screens keep a {contactId} placeholder pattern for
 * registration, and build concrete routes with createRoute under the argument name CONTACT_ID_ARG.
 */
package com.cymevio.android.presentation.navigation

import android.net.Uri

sealed class Screen(val route: String) {
    data object Home : Screen("home")
    data object Login : Screen("login")
    data object Profile : Screen("profile")
    data object Settings : Screen("settings")
    data object AccountSettings : Screen("settings/account")
    data object SecuritySettings : Screen("settings/security")
    data object PasscodeChange : Screen("settings/passcode_change")
    data object DataStorageSettings : Screen("settings/data_storage")
    data object MessageSettings : Screen("settings/messages")
    data object StorageSettings : Screen("settings/storage")
    data object AddContact : Screen("add_contact")
    data object FilesList : Screen("files_list")

    data object Chat : Screen("chat/{contactId}") {
        const val CONTACT_ID_ARG = "contactId"
        /**
         * Uri.encode escapes characters such as '/' and '?', so an id "a/b" becomes "chat/a%2Fb"
         * and still fills the single {contactId} segment.
         */
        fun createRoute(contactId: String) = "chat/${Uri.encode(contactId)}"
    }

    data object ChatInfo : Screen("chat_info/{contactId}") {
        const val CONTACT_ID_ARG = "contactId"
        fun createRoute(contactId: String) = "chat_info/${Uri.encode(contactId)}"
    }

    data object ContactDetails : Screen("contact/{contactId}") {
        const val CONTACT_ID_ARG = "contactId"
        fun createRoute(contactId: String) = "contact/${Uri.encode(contactId)}"
    }

    /**
     * This sits under settings/storage but stays apart from StorageSettings because of the extra
     * partner/{contactId} segments.
     */
    data object PartnerFiles : Screen("settings/storage/partner/{contactId}") {
        const val CONTACT_ID_ARG = "contactId"
        fun createRoute(contactId: String) = "settings/storage/partner/${Uri.encode(contactId)}"
    }
}
