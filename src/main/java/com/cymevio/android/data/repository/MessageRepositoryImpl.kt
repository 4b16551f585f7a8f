/*
 * Stores and reads chat messages through Room, converting between MessageEntity rows and the
 * ChatMessage domain model with private mappers that turn enums into stored strings and back. Flow
 * reads are mapped on each emission. Most other methods hand straight off to MessageDao. Steps
 * that span several queries, such as batch read marks, unread state and mark-all-read, run inside
 * database.withTransaction so they see one state of the tables. Outgoing timestamps come from
 * nextMonotonicTimestamp, which reads the contact's latest stored timestamp before the insert.
 * File listings check each stored path on disk and resolve contact display names through
 * ContactDao on Dispatchers.IO.
 */
package com.cymevio.android.data.repository

import android.webkit.MimeTypeMap
import androidx.room.withTransaction
import com.cymevio.android.data.local.database.PRVCDatabase
import com.cymevio.android.data.local.database.dao.ContactDao
import com.cymevio.android.data.local.database.dao.MessageDao
import com.cymevio.android.data.local.database.entities.MessageEntity
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.ChatStorageInfo
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.FileItem
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageType
import com.cymevio.android.domain.model.TransferDirection
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.util.readTextSnippet
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 基于 Room 数据库实现的消息仓储，使用 Flow 实现实时响应式更新。
 */
@Singleton
class MessageRepositoryImpl @Inject constructor(
    private val database: PRVCDatabase,
    private val messageDao: MessageDao,
    internal val contactDao: ContactDao
) : MessageRepository {

    override fun observeMessagesForContact(contactId: String): Flow<List<ChatMessage>> {
        // Each list the DAO emits is mapped entity by entity into a new domain list, so the Flow
        // emits again every time the DAO flow does.
        return messageDao.observeMessagesForContact(contactId).map { entities ->
            entities.map { entity -> entity.toDomainModel() }
        }
    }

    override fun observeLastMessage(contactId: String): Flow<ChatMessage?> {
        // A null entity, such as when the contact has no messages, passes through as a null
        // message.
        return messageDao.observeLastMessage(contactId).map { entity ->
            entity?.toDomainModel()
        }
    }

    /**
     * 返回严格递增的下一个消息时间戳，确保同一联系人的消息不会因同毫秒碰撞导致排序不确定。
     */
    private suspend fun nextMonotonicTimestamp(contactId: String): Long {
        val now = System.currentTimeMillis()
        val latest = messageDao.getLatestTimestamp(contactId) ?: 0L
        // Example: with now = 5000 and latest = 5000 the result is 5001, so the new message sorts
        // after the stored one. With no stored message, latest is 0 and now is used as it is.
        return maxOf(now, latest + 1L)
    }

    override suspend fun sendMessage(
        contactId: String,
        content: String,
        expirationMode: ExpirationMode?,
        expirationDurationSeconds: Double
    ): ChatMessage {
        // Seconds become milliseconds by truncation. 1.5 gives 1500, and 0.0009 gives 0 because
        // toLong drops the fraction of 0.9.
        val durationMs = (expirationDurationSeconds * 1000).toLong()
        // NEVER is normalised to null, so a never-expiring message stores no mode, no expiresAt
        // and no totalDurationMs.
        val effectiveExpirationMode = if (expirationMode == ExpirationMode.NEVER) null else expirationMode
        // The same value is both the sort key of the message and the base from which expiresAt is
        // computed.
        val now = nextMonotonicTimestamp(contactId)
        val message = ChatMessage(
            id = UUID.randomUUID().toString(),
            contactId = contactId,
            content = content,
            direction = MessageDirection.OUTGOING,
            status = MessageStatus.SENDING,
            type = MessageType.TEXT,
            timestamp = now,
            expirationMode = effectiveExpirationMode,
            expiresAt = ExpirationMode.computeExpiresAt(effectiveExpirationMode, durationMs, now),
            totalDurationMs = if (effectiveExpirationMode != null) durationMs else null
        )
        // The row is inserted with status SENDING before the message is returned. Later progress
        // is written by the status-update methods below, keyed by this random UUID.
        messageDao.insert(message.toEntity())
        return message
    }

    override suspend fun receiveMessage(message: ChatMessage): Boolean {
        val insertedRowId = messageDao.insert(message.toEntity())
        // A row id of -1 from the DAO means nothing was inserted, and the caller sees this as
        // false.
        return insertedRowId != -1L
    }

    override suspend fun updateMessageStatus(id: String, status: MessageStatus) {
        messageDao.updateStatus(id, status.toEntityString())
    }

    override suspend fun markMessageAsRead(id: String, readAtMs: Long) {
        messageDao.updateStatusWithReadAt(id, MessageStatus.READ.toEntityString(), readAtMs)
    }

    override suspend fun markMessagesAsRead(ids: List<String>, readAtMs: Long) {
        // An empty list returns before a transaction is opened.
        if (ids.isEmpty()) return
        // Every per-id update runs in one transaction, so the batch commits as a whole. If one
        // update throws, none of them stay applied.
        database.withTransaction {
            val status = MessageStatus.READ.toEntityString()
            ids.forEach { messageDao.updateStatusWithReadAt(it, status, readAtMs) }
        }
    }

    override suspend fun markMessageConfirmed(contactId: String, timestampMs: Long): Int {
        messageDao.markConfirmedByTimestamp(contactId, timestampMs)
        // The count returned comes only from setConfirmedByTimestamp. The result of
        // markConfirmedByTimestamp is not used, but that call always runs first.
        return messageDao.setConfirmedByTimestamp(contactId, timestampMs)
    }

    override suspend fun getMessageIdByTimestamp(contactId: String, timestampMs: Long): String? {
        return messageDao.getMessageIdByTimestamp(contactId, timestampMs)
    }

    override suspend fun getMessageById(messageId: String): ChatMessage? {
        return messageDao.getById(messageId)?.toDomainModel()
    }

    override suspend fun deleteMessageById(messageId: String) {
        messageDao.deleteById(messageId)
    }

    override suspend fun clearExpirationMetadata(messageId: String) {
        messageDao.clearExpiresAt(messageId)
    }

    override suspend fun updateStatusIfCurrentlyIs(
        messageId: String,
        newStatus: MessageStatus,
        expectedCurrent: MessageStatus
    ): Boolean {
        val updated = messageDao.updateStatusIfCurrentlyIs(
            messageId,
            newStatus.toEntityString(),
            expectedCurrent.toEntityString()
        )
        // A non-zero affected-row count is reported as true. Zero, for example when no row matched
        // both the id and the expected status, gives false.
        return updated > 0
    }

    override suspend fun updateStatusUnlessTerminal(messageId: String, newStatus: MessageStatus): Boolean {
        // As above, true only when the DAO reports at least one row changed.
        val updated = messageDao.updateStatusUnlessTerminal(messageId, newStatus.toEntityString())
        return updated > 0
    }

    override suspend fun deleteMessagesForContact(contactId: String) {
        messageDao.deleteAllForContact(contactId)
    }

    override suspend fun getFirstUnreadMessageId(contactId: String): String? {
        // The contact's lastViewedMessageId is the cursor the unread query works from. An unknown
        // contact gives null without querying messages.
        val contact = contactDao.getById(contactId) ?: return null
        return messageDao.getFirstUnreadMessageId(contactId, contact.lastViewedMessageId)
    }

    override suspend fun getUnreadCount(contactId: String): Int {
        // An unknown contact counts as zero unread.
        val contact = contactDao.getById(contactId) ?: return 0
        return messageDao.getUnreadCount(contactId, contact.lastViewedMessageId)
    }

    override suspend fun getUnreadState(contactId: String): Pair<Int, String?> {
        // Both reads share one transaction, so the count and the first unread id come from the
        // same cursor and the same set of messages. The first id is only looked up when the count
        // is positive, so the result is (0, null) when nothing is unread.
        return database.withTransaction {
            val contact = contactDao.getById(contactId) ?: return@withTransaction Pair(0, null)
            val lastViewedId = contact.lastViewedMessageId
            val count = messageDao.getUnreadCount(contactId, lastViewedId)
            val firstId = if (count > 0) messageDao.getFirstUnreadMessageId(contactId, lastViewedId) else null
            Pair(count, firstId)
        }
    }

    override suspend fun getAllUnreadCounts(): Map<String, Int> {
        // If the DAO returned the same contactId twice, associate keeps the later count.
        return messageDao.getAllUnreadCounts().associate { it.contactId to it.count }
    }

    override suspend fun markAllAsReadForContacts(contactIds: List<String>) {
        if (contactIds.isEmpty()) return
        // One timestamp is taken before the transaction, so every contact in the batch gets the
        // same read time.
        val now = System.currentTimeMillis()
        database.withTransaction {
            // 获取每个联系人的最新消息以将 last_viewed_message_id 设置为正确的 UUID
            val lastMessages = messageDao.getLastMessagePerContact(contactIds)
            // A contact with no messages gets no row here, so its cursor is left unchanged. Its
            // incoming messages are still marked read in the loop below.
            for (msg in lastMessages) {
                contactDao.updateLastViewedMessage(msg.contactId, msg.id)
            }
            contactIds.forEach { contactId ->
                messageDao.markAllIncomingAsRead(contactId, now)
            }
        }
    }

    internal fun mapEntityToFileItem(entity: MessageEntity, alias: String? = null): FileItem? {
        // Returns null when the row has no path or the file is gone from disk, and callers use
        // mapNotNull to drop such rows. This method touches the file system, so callers run it on
        // Dispatchers.IO.
        val path = entity.fileLocalPath ?: return null
        val file = File(path)
        if (!file.exists()) return null
        val extension = file.extension.lowercase()
        // A stored MIME type wins. Otherwise the type is looked up from the lowercased extension,
        // which can yield null for an unknown extension.
        val mimeType = entity.fileMimeType
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        // Only an exact "text/plain" type reads a snippet from the file. Any other type, including
        // null, leaves it null.
        val snippet = if (mimeType == "text/plain") file.readTextSnippet() else null
        // Any stored direction other than "outgoing" is shown as a received file.
        val direction = if (entity.direction == "outgoing") TransferDirection.SEND else TransferDirection.RECEIVE
        // The stored name and size take priority. The on-disk name and length fill in only when
        // they are null.
        return FileItem(
            name = entity.fileName ?: file.name,
            path = path,
            size = entity.fileSize ?: file.length(),
            createdAt = entity.timestamp,
            mimeType = mimeType,
            textSnippet = snippet,
            direction = direction,
            messageId = entity.id,
            contactId = entity.contactId,
            contactAlias = alias
        )
    }

    override suspend fun getSharedFilesForContact(contactId: String): List<FileItem> {
        val entities = messageDao.getFileMessagesForContact(contactId)
        // The DAO query runs in the caller's context. Only the per-file existence checks and reads
        // move to the IO dispatcher.
        return withContext(Dispatchers.IO) {
            entities.mapNotNull { entity -> mapEntityToFileItem(entity) }
        }
    }

    override suspend fun deleteSharedFilesForContact(contactId: String): Int {
        return messageDao.deleteFileMessagesForContact(contactId)
    }

    override suspend fun deleteFileMessagesByIds(messageIds: List<String>): Int {
        if (messageIds.isEmpty()) return 0
        return messageDao.deleteFileMessagesByIds(messageIds)
    }

    override suspend fun getAllFilePathsForContact(contactId: String): List<String> {
        return messageDao.getAllFilePathsForContact(contactId)
    }

    override suspend fun getAllSharedFiles(): List<FileItem> {
        val entities = messageDao.getAllFileMessages()
        // Contact ids are deduplicated, so each contact is fetched once however many files it has.
        val contactIds = entities.map { it.contactId }.toSet()
        // 在 IO 线程上解析别名
        val aliasMap = withContext(Dispatchers.IO) {
            contactIds.associateWith { contactId ->
                val contact = contactDao.getById(contactId)
                // A missing contact maps to a null alias, which is passed on to FileItem as is.
                contact?.let { Contact(id = it.id, alias = it.alias).displayName }
            }
        }
        return withContext(Dispatchers.IO) {
            entities.mapNotNull { entity ->
                mapEntityToFileItem(entity, aliasMap[entity.contactId])
            }
        }
    }

    override suspend fun getFileStorageByContact(): List<ChatStorageInfo> {
        val stats = messageDao.getFileStorageByContact()
        // 在 IO 线程上解析别名
        return withContext(Dispatchers.IO) {
            stats.map { stat ->
                val contact = contactDao.getById(stat.contactId)
                // The display name is built the same way as in getAllSharedFiles.
                val displayName = contact?.let {
                    Contact(id = it.id, alias = it.alias).displayName
                }
                ChatStorageInfo(
                    contactId = stat.contactId,
                    alias = displayName ?: stat.contactId.take(8),
                    fileCount = stat.fileCount,
                    totalSize = stat.totalSize
                )
            }
        }
    }

    override suspend fun deleteAllFileMessages(): Int {
        return messageDao.deleteAllFileMessages()
    }

    override suspend fun getAllFileLocalPaths(): List<String> {
        return messageDao.getAllFileLocalPaths()
    }

    override suspend fun saveFileMessage(
        contactId: String,
        fileName: String,
        fileSize: Long,
        fileMimeType: String,
        fileLocalPath: String,
        direction: MessageDirection,
        status: MessageStatus,
        timestamp: Long,
        protocolTimestamp: Long?,
        expirationMode: ExpirationMode?,
        expirationDurationSeconds: Double?,
        expiresAt: Long?
    ): ChatMessage {
        // Outgoing files prefer the protocol timestamp and otherwise get a monotonic one. Incoming
        // files keep the caller's timestamp without any ordering adjustment.
        val effectiveTimestamp = if (direction == MessageDirection.OUTGOING) {
            protocolTimestamp ?: nextMonotonicTimestamp(contactId)
        } else {
            timestamp
        }
        val effectiveExpirationMode = if (expirationMode == ExpirationMode.NEVER) null else expirationMode
        // A duration is stored only when both a real mode and a value in seconds are given. For
        // example, TIMED with null seconds keeps expiresAt but stores no totalDurationMs.
        val durationMs = if (effectiveExpirationMode != null && expirationDurationSeconds != null) {
            (expirationDurationSeconds * 1000).toLong()
        } else null
        // The file name doubles as the message content. expiresAt is dropped whenever the mode was
        // null or NEVER.
        val message = ChatMessage(
            id = UUID.randomUUID().toString(),
            contactId = contactId,
            content = fileName,
            direction = direction,
            status = status,
            type = MessageType.FILE,
            timestamp = effectiveTimestamp,
            expirationMode = effectiveExpirationMode,
            expiresAt = if (effectiveExpirationMode == null) null else expiresAt,
            totalDurationMs = durationMs,
            fileName = fileName,
            fileSize = fileSize,
            fileMimeType = fileMimeType,
            fileLocalPath = fileLocalPath
        )
        messageDao.insert(message.toEntity())
        return message
    }

    // --- 扩展函数 ---

    internal fun toDomainModel(entity: MessageEntity): ChatMessage = entity.toDomainModel()

    /**
     * Unknown stored strings fall back to defaults: direction INCOMING, type TEXT, no expiration.
     * "timed" reads back as TIMED, so a message written with CUSTOM returns as TIMED.
     */
    private fun MessageEntity.toDomainModel(): ChatMessage {
        return ChatMessage(
            id = id,
            contactId = contactId,
            content = content,
            direction = when (direction) {
                "incoming" -> MessageDirection.INCOMING
                "outgoing" -> MessageDirection.OUTGOING
                else -> MessageDirection.INCOMING
            },
            status = if (direction == "outgoing") {
                // Outgoing status also depends on the isRead and confirmed columns, not only on
                // the status string.
                mapOutgoingMessageStatus(status, isRead, confirmed)
            } else {
                // Any incoming status string not listed here reads back as DELIVERED.
                when (status) {
                    "sending" -> MessageStatus.SENDING
                    "sent" -> MessageStatus.SENT
                    "delivered" -> MessageStatus.DELIVERED
                    "read" -> MessageStatus.READ
                    "failed" -> MessageStatus.FAILED
                    else -> MessageStatus.DELIVERED
                }
            },
            type = when (objectType) {
                "Message" -> MessageType.TEXT
                "File" -> MessageType.FILE
                "Hello" -> MessageType.HELLO
                else -> MessageType.TEXT
            },
            timestamp = timestamp,
            expirationMode = when (expirationMode) {
                "timed" -> ExpirationMode.TIMED
                "burn_on_read" -> ExpirationMode.BURN_ON_READ
                else -> null
            },
            expiresAt = expiresAt,
            totalDurationMs = totalDurationMs,
            readAt = readAtMs,
            isEdited = isEdited,
            confirmed = confirmed,
            fileName = fileName,
            fileSize = fileSize,
            fileMimeType = fileMimeType,
            fileLocalPath = fileLocalPath
        )
    }

    /**
     * The when blocks over the domain enums are exhaustive, so adding an enum value stops
     * compilation until a stored string is chosen here.
     */
    private fun ChatMessage.toEntity(): MessageEntity {
        return MessageEntity(
            id = id,
            contactId = contactId,
            content = content,
            direction = when (direction) {
                MessageDirection.INCOMING -> "incoming"
                MessageDirection.OUTGOING -> "outgoing"
            },
            // A received message is stored as "received", the unread state that MessageDao's
            // unread counts and mark-as-read look for; reading it moves it on. It reads back as
            // DELIVERED.
            status = if (direction == MessageDirection.INCOMING && status == MessageStatus.DELIVERED) "received" else status.toEntityString(),
            objectType = when (type) {
                MessageType.TEXT -> "Message"
                MessageType.FILE -> "File"
                MessageType.HELLO -> "Hello"
            },
            timestamp = timestamp,
            isRead = false,  // Read status is tracked via lastViewedMessageId (cursor-based model)
            readAtMs = readAt,
            expirationMode = when (expirationMode) {
                ExpirationMode.TIMED -> "timed"
                ExpirationMode.BURN_ON_READ -> "burn_on_read"
                ExpirationMode.CUSTOM -> "timed"  // CUSTOM treated as timed
                ExpirationMode.NEVER -> null
                null -> null
            },
            expiresAt = expiresAt,
            totalDurationMs = totalDurationMs,
            isEdited = isEdited,
            confirmed = confirmed,
            fileName = fileName,
            fileSize = fileSize,
            fileMimeType = fileMimeType,
            fileLocalPath = fileLocalPath
        )
    }

    private fun MessageStatus.toEntityString(): String {
        return when (this) {
            MessageStatus.SENDING -> "sending"
            MessageStatus.SENT -> "sent"
            MessageStatus.DELIVERED -> "delivered"
            MessageStatus.READ -> "read"
            MessageStatus.FAILED -> "failed"
        }
    }

    override suspend fun deleteExpiredMessagesByType(cutoffTimestampMs: Long, objectType: String): Int {
        // objectType is the raw stored string, such as "Message" or "File" as toEntity writes it,
        // not the domain enum.
        return messageDao.deleteOlderThanByObjectType(cutoffTimestampMs, objectType)
    }

    override suspend fun getExpiredFileLocalPaths(cutoffTimestampMs: Long, objectType: String): List<String> {
        // The cutoff and type are passed through unchanged, so a caller that collects paths and
        // then deletes should pass the same arguments to both.
        return messageDao.getLocalPathsOlderThanByObjectType(cutoffTimestampMs, objectType)
    }

    override suspend fun countMessagesOlderThan(cutoffTimestampMs: Long): Int {
        return messageDao.countMessagesOlderThan(cutoffTimestampMs)
    }

    override suspend fun getOutgoingMessageIdsForReadReceipt(contactId: String, readUpToMs: Long): List<String> {
        return messageDao.getOutgoingMessageIdsForReadReceipt(contactId, readUpToMs)
    }

    // --- Expiration ---

    override suspend fun getContactIdsWithExpiredMessages(now: Long): List<String> {
        return messageDao.getContactIdsWithExpiredMessages(now)
    }

    override suspend fun deleteExpiredByExpiresAt(now: Long): Int {
        return messageDao.deleteExpiredByExpiresAt(now)
    }

    override suspend fun deleteExpiredByExpiresAtExcludingPaths(now: Long, excludedPaths: List<String>): Int {
        // The excluded paths are handed straight to the DAO.
        return messageDao.deleteExpiredByExpiresAtExcludingPaths(now, excludedPaths)
    }

    override suspend fun getExpiredFilePathsByExpiresAt(now: Long): List<String> {
        return messageDao.getExpiredFilePathsByExpiresAt(now)
    }

    override suspend fun deleteExpiredByExpiresAtForContact(contactId: String, now: Long): Int {
        return messageDao.deleteExpiredByExpiresAtForContact(contactId, now)
    }

    override suspend fun deleteExpiredByExpiresAtForContactExcludingPaths(contactId: String, now: Long, excludedPaths: List<String>): Int {
        return messageDao.deleteExpiredByExpiresAtForContactExcludingPaths(contactId, now, excludedPaths)
    }

    override suspend fun getExpiredFilePathsByExpiresAtForContact(contactId: String, now: Long): List<String> {
        return messageDao.getExpiredFilePathsByExpiresAtForContact(contactId, now)
    }

    override suspend fun getNextExpirationTime(now: Long): Long? {
        // The result is nullable. Null comes back when the DAO finds no upcoming expiry after now.
        return messageDao.getNextExpirationTime(now)
    }

    override suspend fun updateExpiresAt(messageId: String, expiresAt: Long) {
        messageDao.updateExpiresAt(messageId, expiresAt)
    }

    override suspend fun getBurnOnReadMessagesWithoutExpiry(messageIds: List<String>): List<ChatMessage> {
        return messageDao.getBurnOnReadMessagesWithoutExpiry(messageIds).map { it.toDomainModel() }
    }

    override suspend fun getBurnOnReadMessagesNeedingExpiry(contactId: String): List<ChatMessage> {
        return messageDao.getBurnOnReadMessagesNeedingExpiry(contactId).map { it.toDomainModel() }
    }
}
