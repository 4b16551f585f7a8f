package com.cymevio.android.presentation.screens.settings

/** Steps of the passcode-change flow. */
enum class PasscodeChangeStep {
    /**
     * Declaration order fixes ordinal values, so reordering changes ordinal and compareTo results.
     */
    VERIFY_CURRENT,
    CREATE_NEW,
    CONFIRM_NEW
}
