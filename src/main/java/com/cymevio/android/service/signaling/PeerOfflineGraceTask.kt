/*
 * Waits graceMs, then has the presence manager mark one peer offline by its user hash and peer id,
 * skipping that step if the passed scope is no longer active.
 */
package com.cymevio.android.service.signaling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 宽限期到期后标记 peer 为 OFFLINE 的任务。
 */
internal class PeerOfflineGraceTask(
    private val graceMs: Long,
    private val manager: PeerPresenceManager,
    private val upperUserHash: String,
    private val peerId: String
) {
    suspend fun run(scope: CoroutineScope) {
        delay(graceMs)
        if (!scope.isActive) return
        manager.executeOffline(upperUserHash, peerId)
    }
}
