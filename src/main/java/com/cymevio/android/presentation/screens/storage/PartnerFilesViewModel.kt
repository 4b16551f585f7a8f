package com.cymevio.android.presentation.screens.storage

/**
 * Log tag for messages written from this file.
 */
private const val TAG = "PartnerFilesVM"
