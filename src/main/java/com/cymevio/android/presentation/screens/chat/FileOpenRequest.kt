package com.cymevio.android.presentation.screens.chat

import android.net.Uri

/**
 * Holds the URI and MIME type of a file to be opened.
 */
data class FileOpenRequest(val uri: Uri, val mimeType: String)
