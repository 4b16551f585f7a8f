/*
 * Sleeps for graceMs, then runs the manager's scheduled offline step for one name hash, returning
 * early if the passed scope is no longer active.
 */
package com.cymevio.android.service.signaling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 宽限期到期后执行预定的 OFFLINE 标记的任务。
 */
internal class ScheduledPeerOfflineTask(
    private val graceMs: Long,
    private val manager: PeerPresenceManager,
    private val upperNameHash: String
) {
    suspend fun run(scope: CoroutineScope) {
        delay(graceMs)
        if (!scope.isActive) return
        manager.executeScheduledOffline(upperNameHash)
    }
}
