package com.cymevio.android.presentation.components

/**
 * A single key on the on-screen phone-style keypad.
 *
 * A digit key carries its primary digit and its letter sub-row; [Delete] is
 * the delete key; [Empty] is a layout spacer.
 */
private sealed class KeypadKey {
    /** A digit key: [digit] is the primary character, [letters] is its sub-row. */
    data class Digit(val digit: Char, val letters: String) : KeypadKey()

    /** The delete key. */
    data object Delete : KeypadKey()

    /** An empty cell in the keypad layout. */
    data object Empty : KeypadKey()
}
