/*
 * Bundles a group's new epoch, key material and member list into one value.
 */
package com.cymevio.android.domain.model

data class GroupCommitInput(
    val groupId: String,
    val newEpoch: Long,
    val keyMaterial: GroupKeyMaterial,
    val members: List<GroupMember>
)
