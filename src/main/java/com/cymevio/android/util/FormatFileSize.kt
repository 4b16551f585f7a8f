/*
 * Turns a byte count into display text in 1024-based units, with one decimal place and a US
 * decimal point.
 */
package com.cymevio.android.util

import java.util.Locale

/** Human-readable byte size: "512 B", "1.5 KB", "2.3 MB", "1.1 GB". */
fun formatFileSize(bytes: Long): String = when {
    bytes < 1024L -> "$bytes B"
    // 1536 bytes gives 1536 / 1024.0 = 1.5, so "1.5 KB".
    bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    bytes < 1024L * 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    else -> String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
}
