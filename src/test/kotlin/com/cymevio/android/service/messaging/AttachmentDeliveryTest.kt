package com.cymevio.android.service.messaging

import android.net.Uri
import com.cymevio.android.domain.model.MediaLocation
import com.cymevio.android.presentation.screens.chat.ChatViewModel
import com.cymevio.android.service.audio.AudioRecorderManager
import com.cymevio.android.twopeer.AwaitFile
import com.cymevio.android.twopeer.AwaitTransfer
import com.cymevio.android.twopeer.Device
import com.cymevio.android.twopeer.FileState
import com.cymevio.android.twopeer.TwoUserTestBase
import com.cymevio.android.twopeer.openChat
import com.cymevio.android.twopeer.TwoUsers
import com.cymevio.android.twopeer.sha256Hex
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A document that Alice (this test's app) attaches in the chat with Bob (the class's
 * peer) goes the app's own way (ChatViewModel.sendFileAtUri, the staging copy, FileSendQueueManager,
 * MessagingServiceImpl.sendFile over the data channel); Alice keeps her copy and Bob stores his
 * byte for byte, each as a file message of the chat. A send the user cancels midway stops at
 * both: neither keeps a file and Bob's transfer stays short of its end.
 */
class AttachmentDeliveryTest : TwoUserTestBase() {

    @Test
    fun attachedDocumentArrivesByteIdenticalAndACancelledOneStopsAtBoth() {
        val users = introduce()
        val bytes = Random(38).nextBytes(150 * 1024)
        val name = "notes-${System.nanoTime()}.bin"
        val chat = users.alice.openChat(users.bobId)

        chat.sendFileAtUri(picked(users.alice, name, bytes))

        // Alice's copy is stored once the last segment has gone over the channel.
        assertEquals(sha256Hex(bytes), users.alice.run(AwaitFile::class, users.bobId, name, "OUTGOING"))
        assertEquals(sha256Hex(bytes), users.bob.run(AwaitFile::class, users.aliceId, name, "INCOMING"))

        // A second introduction to the same peer does not always get verified (the new pair's
        // handshake can stall), so the cancel runs between the same two users.
        cancelMidway(users, chat)
    }

    /**
     * A voice take from the app's recorder (the test writes the bytes that MediaRecorder, a
     * device, would) goes as the chat screen's recorder sheet sends it. Bob stores the same bytes
     * and Alice's message keeps its file once the send is over.
     */
    @Test
    fun recordedVoiceMessageArrivesAndAliceKeepsItsFile() {
        val users = introduce()
        val recorder = AudioRecorderManager(users.alice.app)
        val take = runBlocking { recorder.prepareAndStart() } as MediaLocation.File
        val bytes = Random(10).nextBytes(40 * 1024)
        File(take.path).writeBytes(bytes)
        recorder.stopRecording()

        users.alice.openChat(users.bobId).sendAttachment(Uri.parse(take.encoded))

        val name = File(take.path).name
        assertEquals(sha256Hex(bytes), users.bob.run(AwaitFile::class, users.aliceId, name, "INCOMING"))
        users.alice.run(AwaitTransfer::class, name, "none")
        assertEquals(sha256Hex(bytes), users.alice.run(AwaitFile::class, users.bobId, name, "OUTGOING"))
    }

    /** A send the user cancels midway stops at both users: neither keeps the file. */
    private fun cancelMidway(users: TwoUsers, chat: ChatViewModel) {
        // 128 segments of the default 16 KB, 50 ms apart: the send runs for some seconds.
        val name = "large-${System.nanoTime()}.bin"
        chat.sendFileAtUri(picked(users.alice, name, Random(9).nextBytes(2 * 1024 * 1024)))
        users.alice.run(AwaitTransfer::class, name, "moving")
        users.bob.run(AwaitTransfer::class, name, "moving")

        chat.cancelTransfer()

        assertEquals("none", users.alice.run(AwaitTransfer::class, name, "none"))
        // A text sent after the cancel reaches Bob behind any segment already under way.
        users.aliceSendsToBob("after the cancel ${System.nanoTime()}")
        assertEquals("none 0", users.alice.run(FileState::class, users.bobId, name))
        val (progressAtBob, rowsAtBob) = users.bob.run(FileState::class, users.aliceId, name).split(" ")
        assertTrue("Bob's transfer went on to $progressAtBob", progressAtBob.toFloat() < 1f)
        assertEquals("0", rowsAtBob)
    }

    /** A file picked from outside the app's folders, as the document picker hands it over. */
    private fun picked(device: Device, name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(device.app.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) })
}
