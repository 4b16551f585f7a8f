package com.cymevio.android.service.messaging

import kotlin.jvm.internal.Ref

/**
 * Write one encoded file segment (as UTF-8 bytes) into the staging store and
 * append the resulting staging path to [segmentPaths]. Bumps [segmentCount]
 * afterwards.
 */
internal suspend fun MessagingServiceImpl.writeFileSegment(
    fileId: String,
    encoded: String,
    segmentCount: Ref.IntRef,
    segmentPaths: MutableList<String>
) {
    val segmentBytes = encoded.toByteArray(Charsets.UTF_8)
    // The sequence is zero-based, taken before the increment. The first segment is 0, and
    // segmentCount becomes 1.
    val stagingPath = storeForwardService.writeFileStagingSegment(
        fileId = fileId,
        segmentCode = segmentCount.element,
        data = segmentBytes
    )
    segmentPaths.add(stagingPath)
    // A failed write leaves neither the path nor the count changed.
    segmentCount.element++
}
