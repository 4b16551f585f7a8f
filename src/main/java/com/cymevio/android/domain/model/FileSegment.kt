/*
 * Pairs a file identifier with an integer segment code.
 */
package com.cymevio.android.domain.model

data class FileSegment(
    val fileId: String,
    val segmentCode: Int
)
