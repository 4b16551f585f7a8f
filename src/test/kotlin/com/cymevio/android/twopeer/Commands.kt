package com.cymevio.android.twopeer

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.SavedStateHandle
import com.cymevio.android.data.local.datastore.UserPreferencesRepositoryImpl
import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.data.repository.CryptoKeyProviderImpl
import com.cymevio.android.data.repository.FileStorageRepositoryImpl
import com.cymevio.android.data.repository.MessageRepositoryImpl
import com.cymevio.android.data.repository.UserRepositoryImpl
import com.cymevio.android.domain.model.ActiveTransfer
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.usecase.AddContactResult
import com.cymevio.android.domain.usecase.AddContactUseCase
import com.cymevio.android.service.encryption.EncryptionServiceImpl
import com.cymevio.android.presentation.screens.chat.ChatViewModel
import com.cymevio.android.service.lifecycle.AppLifecycleObserver
import com.cymevio.android.service.messaging.ActiveTransferTracker
import com.cymevio.android.service.messaging.ChatSessionCoordinator
import com.cymevio.android.service.messaging.FileSendQueueManager
import com.cymevio.android.service.messaging.MessageExpirationService
import com.cymevio.android.service.messaging.MessagingConnectionManager
import com.cymevio.android.service.messaging.MessagingServiceImpl
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.signaling.SignalingConnectionManager
import com.cymevio.android.util.KeyFormatUtils
import com.cymevio.android.util.log.AndroidLogger
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeoutOrNull

/*
 * Steps that either device runs on its own app: the peer through PeerProcess.run, the test's
 * device by calling run directly inside Device.run.
 */

/** The first run ([Device.firstRun]); answers the contact code. */
class FirstRun : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String = device.firstRun()
}

/** Own keys as a contact stores them (hex of the encoded key): `publicKey relayKey forwardingKey`. */
class OwnKeys : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val keys = device.get<CryptoKeyProviderImpl>()
        val encryption = device.get<EncryptionServiceImpl>()
        val user = device.get<UserRepositoryImpl>().getCurrentUser()!!
        return listOf(
            KeyFormatUtils.base64ToHex(user.publicKey),
            encryption.exportPublicKey(keys.getPublicKey(keys.relayKeyAlias)!!),
            encryption.exportPublicKey(keys.getPublicKey(keys.forwardingKeyAlias)!!),
        ).joinToString(" ")
    }
}

/**
 * Adds a contact by its code (args: code) as the Add Contact screen does, through
 * AddContactUseCase built as the component builds it; answers the contact id.
 */
class AddContact : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val user = device.get<UserRepositoryImpl>().getCurrentUser()!!
        val addContact = AddContactUseCase(
            device.get<ContactRepositoryImpl>(),
            device.get<PeerDiscoveryService>(),
            device.get<AndroidLogger>(),
        )
        val result = addContact.execute(args[0], "", user.userCode, user.userHash)
        return (result as? AddContactResult.Success)?.contactId ?: error("add ${args[0]}: $result")
    }
}

/**
 * Waits until the contact (args: id) is fully verified (trusted, relay key received, handshake
 * acked) and answers its row as [describeContact] writes it.
 */
class AwaitVerified : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val contacts = device.get<ContactRepositoryImpl>()
        val verified = withTimeoutOrNull(AWAIT_MS) { contacts.observeContact(args[0]).first { it?.isFullyVerified == true } }
        return describeContact(verified ?: error("not verified: ${contacts.getContact(args[0])?.let(::describeContact)}"))
    }
}

/** The contact (args: id) as [describeContact] writes it, now. */
class ContactRow : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String =
        describeContact(device.get<ContactRepositoryImpl>().getContact(args[0]) ?: error("no contact ${args[0]}"))
}

/**
 * Sends a text (args: contact id, text) as the chat screen does, through
 * MessagingServiceImpl.sendMessage; answers the message id.
 */
class SendText : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String =
        device.get<MessagingServiceImpl>().sendMessage(args[0], args[1]).id
}

/**
 * Waits until the chat with a contact (args: contact id, text, status name) holds a message with
 * that text in that status; answers `<direction> <status>`.
 */
class AwaitMessage : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val message = device.awaitInChat(args[0], "${args[2]} message") { it.content == args[1] && it.status.name == args[2] }
        return "${message.direction} ${message.status}"
    }
}

/** Waits until the chat with a contact (args: contact id, text) holds no message with that text. */
class AwaitGone : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val messages = device.get<MessageRepositoryImpl>().observeMessagesForContact(args[0])
        withTimeoutOrNull(AWAIT_MS) { messages.first { list -> list.none { it.content == args[1] } } }
            ?: error("still there: ${args[1]}")
        return "gone"
    }
}

/**
 * The app goes to the background (args: `background`) or comes back (`foreground`) as the process
 * lifecycle tells AppLifecycleObserver; answers the signalling state once it has left the server
 * (after the background grace) or joined it again.
 */
class AppVisibility : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val observer = device.get<AppLifecycleObserver>()
        val background = args[0] == "background"
        if (background) observer.onStop(ProcessLifecycleOwner.get()) else observer.onStart(ProcessLifecycleOwner.get())
        val wanted = if (background) ConnectionState.DISCONNECTED else ConnectionState.CONNECTED
        return device.get<SignalingConnectionManager>().connectionState.first { it == wanted }.name
    }
}

/**
 * Waits until the chat with a contact (args: contact id, file name, direction name) holds a file
 * of that name in that direction; answers the SHA-256 hex of the stored file's bytes.
 */
class AwaitFile : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val message = device.awaitInChat(args[0], "${args[2]} file ${args[1]}") { it.fileName == args[1] && it.direction.name == args[2] }
        return sha256Hex(File(message.fileLocalPath!!).readBytes())
    }
}

/**
 * Waits until the device's transfer tracker (the chat's progress bars) holds a transfer of a file
 * (args: file name, `moving` or `none`) that has moved, or holds none of it; answers its progress
 * or `none`.
 */
class AwaitTransfer : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val transfers = device.get<ActiveTransferTracker>().activeTransfersList().map { list -> list.firstOrNull { it.fileName == args[0] } }
        val wanted: (ActiveTransfer?) -> Boolean = if (args[1] == "none") { it -> it == null } else { it -> (it?.progress ?: 0f) > 0f }
        withTimeoutOrNull(AWAIT_MS) { transfers.first(wanted).let { true } } ?: error("transfer of ${args[0]} not ${args[1]}: ${transfers.first()}")
        return transfers.first()?.progress?.toString() ?: "none"
    }
}

/**
 * A file (args: contact id, file name) as the device holds it now: `<progress of its transfer, or
 * none> <file messages of that name in the chat>`.
 */
class FileState : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val transfer = device.get<ActiveTransferTracker>().activeTransfers.value.values.firstOrNull { it.fileName == args[1] }
        val rows = device.get<MessageRepositoryImpl>().observeMessagesForContact(args[0]).first().count { it.fileName == args[1] }
        return "${transfer?.progress ?: "none"} $rows"
    }
}

/**
 * The chat with a contact as the Chat route builds it, from the device's singletons, once it lets
 * the user send to the contact.
 */
fun Device.openChat(contactId: String) = ChatViewModel(
    SavedStateHandle(mapOf("contactId" to contactId)),
    app as Application,
    get<ContactRepositoryImpl>(),
    get<MessageRepositoryImpl>(),
    get<MessagingServiceImpl>(),
    get<MessagingConnectionManager>(),
    get<ChatSessionCoordinator>(),
    get<UserPreferencesRepositoryImpl>(),
    get<MessageExpirationService>(),
    get<ActiveTransferTracker>(),
    get<FileStorageRepositoryImpl>(),
    get<FileSendQueueManager>(),
).also { chat -> await { chat.uiState.first { it.canSendToContact } } }

/** SHA-256 of [bytes] as lower-case hex. */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Waits until the chat with [contactId] holds a message that [matches]; fails with [what] and the
 * messages the chat holds.
 */
private suspend fun Device.awaitInChat(contactId: String, what: String, matches: (ChatMessage) -> Boolean): ChatMessage {
    val messages = get<MessageRepositoryImpl>().observeMessagesForContact(contactId)
    return withTimeoutOrNull(AWAIT_MS) { messages.map { list -> list.firstOrNull(matches) }.filterNotNull().first() }
        ?: error("no $what: ${messages.first().map { "${it.direction} ${it.status} ${it.fileName ?: it.content}" }}")
}

/** How long the await commands wait before they fail with what they saw. */
private const val AWAIT_MS = 75_000L

/** The verification fields of a contact row, one `name=value` a line; [parseFields] reads it. */
fun describeContact(contact: Contact): String = listOf(
    "trusted" to contact.trusted,
    "publicKey" to contact.publicKey,
    "relayKey" to contact.relayKey,
    "forwardingPublicKey" to contact.forwardingPublicKey,
    "acked" to (contact.lastAckReceivedAt != null),
    "problems" to contact.problems,
).joinToString("\n") { (name, value) -> "$name=$value" }

fun parseFields(text: String): Map<String, String> =
    text.lines().associate { it.substringBefore('=') to it.substringAfter('=') }
