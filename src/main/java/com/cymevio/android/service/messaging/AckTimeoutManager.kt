package com.cymevio.android.service.messaging

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ACK 超时管理器：监控已发送消息的 ACK 回执。
 *
 * 架构职责：
 * - 每条消息发出后调用 [armWatchdog] 启动看门狗
 * - ACK 回到后调用 [cancelWatchdog] 取消看门狗
 * - 30 秒超时未收到 ACK → 调用 [StoreForwardService.handleAckTimeout]
 *
 * 与 [StoreForwardService] 的分工：
 * - AckTimeoutManager：只管计时和触发
 * - StoreForwardService：收到超时事件后决定后续处理
 */
@Singleton
class AckTimeoutManager @Inject constructor(
    private val scope: CoroutineScope,
    private val storeForwardService: StoreForwardService
) {
    companion object {
        private const val TAG = "AckTimeoutManager"
        /** ACK 超时时间（毫秒）：30 秒 */
        const val ACK_TIMEOUT_MS = 30_000L
    }

    // 每条消息对应一个看门狗 Job，用 ConcurrentHashMap 保证并发安全
    private val watchdogs = ConcurrentHashMap<String, Job>()

    /** 为消息启动 ACK 看门狗（消息发出时调用） */
    fun armWatchdog(messageId: String, contactId: String) {
        // compute runs atomically per id, so the old Job's cancel and its replacement happen as
        // one step. The launched Job becomes the map entry.
        watchdogs.compute(messageId) { _, existing ->
            // 如果已有看门狗（重复调用），先取消旧的
            existing?.cancel()

            scope.launch {
                try {
                    delay(ACK_TIMEOUT_MS)
                    // 超时，交给 handleTimeout 处理
                    handleTimeout(messageId, contactId)
                } catch (e: CancellationException) {
                    // 正常取消（收到 ACK），继续向上抛出
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Watchdog for ${messageId.take(8)} threw", e)
                }
            }
        }
    }

    /** 取消消息的 ACK 看门狗（收到 ACK 时调用） */
    fun cancelWatchdog(messageId: String) {
        // Removing before cancelling makes a timeout already past its delay find no entry and skip
        // the handler.
        watchdogs.remove(messageId)?.cancel()
    }

    /** 查询消息是否正在等待 ACK */
    fun isAwaitingAck(messageId: String): Boolean = watchdogs.containsKey(messageId)

    /** 取消所有看门狗 */
    fun cancelAll() {
        var cancelledCount = 0
        // Iterates over a copy of the keys so entries can be removed while looping.
        watchdogs.keys.toList().forEach { id ->
            watchdogs.remove(id)?.let {
                it.cancel()
                cancelledCount++
            }
        }
    }

    private suspend fun handleTimeout(messageId: String, contactId: String) {
        // 已被取消（在 delay 期间 ACK 到了），直接返回
        if (watchdogs.remove(messageId) == null) return

        try {
            storeForwardService.handleAckTimeout(messageId, contactId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 超时处理中的异常记录到日志
            Log.e(TAG, "handleAckTimeout for ${messageId.take(8)} threw", e)
        }
    }
}
