/*
 * Declares live progress tracking for file transfers keyed by fileId. startTransfer registers a
 * transfer, updateProgress reports its progress and byte rate, and completeTransfer or
 * cancelTransfer ends it. Every transfer is visible through activeTransfers.
 */
package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.ActiveTransfer
import com.cymevio.android.domain.model.TransferDirection

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface TransferProgressProvider {
    val activeTransfers: StateFlow<Map<String, ActiveTransfer>>
    fun activeTransfersList(): Flow<List<ActiveTransfer>>
    fun startTransfer(fileId: String, fileName: String, contactId: String, direction: TransferDirection)
    fun updateProgress(fileId: String, progress: Float, rateBytesPerSec: Float)
    fun completeTransfer(fileId: String)
    fun cancelTransfer(fileId: String)
}
