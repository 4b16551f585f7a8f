package com.cymevio.android.util

import java.io.File

/** Longest preview, in characters, that a text file gives for a file list. */
private const val TEXT_SNIPPET_MAX_CHARS = 200

/**
 * The first characters of a UTF-8 text file, for a preview line in a file list. Null when the file
 * cannot be read; the read stops after [TEXT_SNIPPET_MAX_CHARS] characters however large the file.
 */
fun File.readTextSnippet(): String? = try {
    bufferedReader(Charsets.UTF_8).use { reader ->
        val buffer = CharArray(TEXT_SNIPPET_MAX_CHARS)
        val read = reader.read(buffer)
        if (read <= 0) "" else String(buffer, 0, read)
    }
} catch (e: java.io.IOException) {
    null
}
