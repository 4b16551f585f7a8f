package com.cymevio.android.presentation.components

/** The tabs of [BottomNavBar]; the active one is drawn filled. */
enum class NavTab {
    CONTACTS,
    SETTINGS,
}
