/*
 * Converts Uris and Files to MediaLocation values, and a MediaLocation back to a Uri by parsing
 * its encoded form.
 */
package com.cymevio.android.util

import android.net.Uri
import com.cymevio.android.domain.model.MediaLocation
import java.io.File

fun Uri.toMediaLocation(): MediaLocation = if (scheme == "file") {
    MediaLocation.File(path ?: toString().removePrefix("file://"))
} else {
    MediaLocation.Content(toString())
}

fun File.toMediaLocation(): MediaLocation = MediaLocation.File(absolutePath)

fun MediaLocation.toUri(): Uri = Uri.parse(encoded)
