/*
 * Declares an app-specific FileProvider subclass with no added behavior.
 */
package com.cymevio.android.presentation.components

import androidx.core.content.FileProvider

class AuditorFileProvider : FileProvider()
