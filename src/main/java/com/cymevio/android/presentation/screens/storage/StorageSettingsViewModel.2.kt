package com.cymevio.android.presentation.screens.storage

/**
 * Private to this file, so other files can declare their own TAG without clashing.
 */
private const val TAG = "StorageSettingsVM"
