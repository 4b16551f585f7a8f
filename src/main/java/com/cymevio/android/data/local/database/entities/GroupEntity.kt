package com.cymevio.android.data.local.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A group chat's presentation row: name, avatar and membership display.
 */
@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey val id: String,
    val name: String,
    /** Local path of the cached avatar, or null when the group has no
     *  resolved local avatar (see [avatarBlobState] / [avatarContentHash]). */
    val avatarUri: String? = null,
    val createdAt: Long,
    val createdBy: String,
    val epoch: Long = 0,
    val lastEpochAdvanceAt: Long,
    val participantCount: Int,
    /** One of [STATUS_ACTIVE] / [STATUS_DISSOLVED] / [STATUS_LEFT]. */
    val status: String,
    val avatarContentHash: String? = null,
    /** One of [AVATAR_NONE] / [AVATAR_PENDING] / [AVATAR_FETCHED]. */
    val avatarBlobState: String = AVATAR_NONE,
    val migrationEpoch: Long = 0,
    val hasUnshownContentGap: Boolean = false,
    val disappearingMode: Int = 0,
    val disappearingDurationSeconds: Double = 0.0,
) {
    /**
     * These strings are written into the status column as-is, so changing a value leaves existing
     * rows holding a string no constant matches.
     */
    companion object {
        const val STATUS_ACTIVE = "ACTIVE"
        const val STATUS_DISSOLVED = "DISSOLVED"
        const val STATUS_LEFT = "LEFT"

        /**
         * Stored in avatarBlobState, which defaults to NONE for new rows; changing these values
         * strands rows already persisted.
         */
        const val AVATAR_NONE = "NONE"
        const val AVATAR_PENDING = "PENDING"
        const val AVATAR_FETCHED = "FETCHED"
    }
}
