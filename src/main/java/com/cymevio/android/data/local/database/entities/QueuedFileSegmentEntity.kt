package com.cymevio.android.data.local.database.entities

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * One staged segment of a queued file, at its position in the file's segment list. Rows go with
 * their file: deleting the queued_files row deletes its segments.
 */
@Entity(
    tableName = "queued_file_segments",
    primaryKeys = ["fileId", "segmentIndex"],
    foreignKeys = [
        ForeignKey(
            entity = QueuedFileEntity::class,
            parentColumns = ["fileId"],
            childColumns = ["fileId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
data class QueuedFileSegmentEntity(
    val fileId: String,
    val segmentIndex: Int,
    val segmentCode: Long,
    val segmentPath: String
)
