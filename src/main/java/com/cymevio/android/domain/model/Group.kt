package com.cymevio.android.domain.model

data class Group(
    val id: String,

    val name: String,

    /** URI of the group avatar, null if none. */
    val avatarUri: String? = null,

    val createdAt: Long,

    /** Which member created the group. */
    val createdBy: String,

    /** Local group epoch counter. Default 0. */
    val epoch: Long = 0L,

    /** Time of the last epoch advance. */
    val lastEpochAdvanceAt: Long,

    val participantCount: Int,

    /** ACTIVE / LEFT / DISSOLVED — see Group.STATUS_* constants. */
    val status: String,

    val avatarContentHash: String? = null,
    // One of AVATAR_NONE / AVATAR_PENDING / AVATAR_FETCHED (Group.AVATAR_*).
    val avatarBlobState: String = AVATAR_NONE,

    // 0 = none recorded.
    val migrationEpoch: Long = 0L,

    // Whether this group has content that has not been shown.
    val hasUnshownContentGap: Boolean = false,

    // Group disappearing-message config. Default NEVER (disappearing off).
    val disappearingConfig: GroupDisappearingConfig = GroupDisappearingConfig.NEVER
) {
    /**
     * Only ACTIVE counts. LEFT, DISSOLVED or any other status string returns false.
     */
    fun isActive(): Boolean = status == STATUS_ACTIVE

    /**
     * Status and avatar state are plain strings, so compare them against these constants. Any
     * other value is not recognised by isActive.
     */
    companion object {
        const val AVATAR_NONE = "NONE"
        const val AVATAR_PENDING = "PENDING"
        const val AVATAR_FETCHED = "FETCHED"

        const val STATUS_ACTIVE = "ACTIVE"
        const val STATUS_LEFT = "LEFT"
        const val STATUS_DISSOLVED = "DISSOLVED"
    }
}
