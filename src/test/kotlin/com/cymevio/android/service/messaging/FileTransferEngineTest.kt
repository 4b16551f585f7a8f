/*
 * Runs a sender and a receiver in one process and checks that files cross intact. Files are staged
 * with copyToSendStaging and enqueued on FileSendQueueManager. Its MessagingService streams
 * FileTransferService.sendFileSegments and hands each wire string to Receiver.deliver. The
 * receiver decodes the base parameters with the recipient's private key, decodes and stores the
 * segment, and once all segments are in, assembles the file. It then completes the deferred that a
 * test awaits by file name. Per-name segment counters show how far a send got, and the Sending and
 * Queued results show the queue's order per contact.
 */
package com.cymevio.android.service.messaging

import android.graphics.Bitmap
import android.net.Uri
import com.cymevio.android.data.DataTestRig
import com.cymevio.android.data.repository.FileStorageRepositoryImpl
import com.cymevio.android.domain.model.FileTransferProgress
import com.cymevio.android.domain.model.QueuedSendRequest
import com.cymevio.android.service.encryption.EncryptionServiceImpl
import com.cymevio.android.service.unimplemented
import com.cymevio.android.util.compressImage
import com.cymevio.android.util.isImageUri
import com.cymevio.android.util.toMediaLocation
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyPairGenerator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The file engine end to end in one process. The sender's side is the app's own
 * classes as a chat attachment runs them (compressImage, FileStorageRepositoryImpl.copyToSendStaging,
 * FileSendQueueManager, FileTransferService.sendFileSegments with FileTransferProtocol and the
 * recipient's public key); each wire segment goes to the receiver's side as
 * MessagingServiceImpl.handleFileSegment takes it (MessagingProtocolImpl base parameters,
 * FileTransferProtocol.decodeFileSegmentFromParams with the recipient's private key,
 * FileTransferService.receiveDecryptedSegment and assembleDecryptedFile into filesDir/transfers).
 * The data channel between the two is the segment callback.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileTransferEngineTest {

    private val rig = DataTestRig()
    private val encryption = EncryptionServiceImpl()
    private val protocol = FileTransferProtocol(encryption, ContentUtilityImpl(encryption))
    private val messagingProtocol = MessagingProtocolImpl(encryption, ContentUtilityImpl(encryption))
    private val recipientKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val recipientPublicKey = encryption.exportPublicKey(recipientKeys.public)
    /**
     * The sender's instance hash in uppercase. deliver checks that the decoded base parameters
     * carry it, and its first 16 characters go into the receiver's file id.
     */
    private val senderHash = encryption.sha256("sender-instance").uppercase()

    private val senderStorage = FileStorageRepositoryImpl(rig.context)
    private val sender = FileTransferService(senderStorage, encryption, rig.preferences, protocol)
    private val receiver = Receiver()
    /**
     * Shared by the queue and the tests, which read activeTransfers to see whether a send is live.
     */
    private val tracker = ActiveTransferTracker()

    /** The sending half of MessagingService.sendFile: the online segment flow over the channel. */
    private val messagingService = object : MessagingService by unimplemented() {
        // Only sendFile is overridden. Each call encodes one set of base parameters with the
        // recipient's key and the sender hash. Each segment is passed straight to receiver.deliver
        // inside the send flow, so receiving runs within sending.
        override fun sendFile(contactId: String, uri: Uri, displayFileName: String?): Flow<FileTransferProgress> =
            sender.sendFileSegments(
                uri = uri,
                recipientPublicKey = recipientPublicKey,
                baseParameters = messagingProtocol.encodeBaseParameters(
                    recipientPublicKey, senderHash, 1_000L, System.currentTimeMillis()
                ),
                sendSegment = { wire -> receiver.deliver(wire) },
                fileNameOverride = displayFileName,
            )
    }
    private val queue = FileSendQueueManager(messagingService, tracker)

    /** The receiving half, step by step as MessagingServiceImpl.handleFileSegment takes a segment. */
    private inner class Receiver {
        // The receiver has its own FileTransferService and storage object, apart from the
        // sender's.
        val service = FileTransferService(
            FileStorageRepositoryImpl(rig.context), encryption, rig.preferences, protocol
        )
        // Counts deliveries per file name; the counter is incremented before the segment is
        // stored.
        val segments = ConcurrentHashMap<String, AtomicInteger>()
        // One deferred per file name. getOrPut lets a test start waiting before the first segment
        // arrives, and lets deliver later complete that same deferred.
        val assembled = ConcurrentHashMap<String, CompletableDeferred<File>>()

        fun arrival(fileName: String) = assembled.getOrPut(fileName) { CompletableDeferred() }

        suspend fun deliver(wire: String) {
            val params = messagingProtocol.parsePayload(wire)
            val base = messagingProtocol.decodeBaseParameters(
                params, listOf(DecryptionKeyCandidate(recipientKeys.private, "primary"))
            )
            assertEquals(senderHash, base.senderInstanceHash.uppercase())
            // The !! fails the test if the params hold no file segment.
            val segment = protocol.decodeFileSegmentFromParams(params, base.privateKeyUsed)!!
            val (total, _) = FileTransferService.parseSegmentCode(segment.segmentCode)
            // The timestamp comes from the base parameters encoded once per sendFile call, so all
            // segments of one send collect under one id.
            val fileId = "${segment.fileName}_${senderHash.take(16)}_${base.timestamp}"
            segments.getOrPut(segment.fileName) { AtomicInteger() }.incrementAndGet()
            val result = service.receiveDecryptedSegment(
                fileId, segment.segmentCode, segment.chunkData, total, segment.fileName, segment.expiration
            )
            // Only the segment that completes the set triggers assembly and completes the
            // deferred.
            if (result.allReceived) {
                arrival(segment.fileName).complete(service.assembleDecryptedFile(fileId, segment.fileName)!!.file)
            }
        }
    }

    @After
    fun tearDown() {
        tracker.shutdown()
        rig.close()
    }

    /** A picked file outside the app's folders, as the document picker hands it over. */
    private fun pickedFile(name: String, bytes: ByteArray): File =
        File(rig.context.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** As AttachmentCoordinator.sendAttachmentDirect: stage the file, then enqueue it. */
    private suspend fun stageAndEnqueue(source: Uri, fileName: String): Pair<QueuedSendRequest, EnqueueResult> {
        // The picked file is copied into staging first, and the queue sends that copy. The tests
        // check that the copy is gone once the send ends.
        val staged = senderStorage.copyToSendStaging(source.toMediaLocation(), fileName)
        val request = QueuedSendRequest(UUID.randomUUID().toString(), "contact-1", staged, fileName)
        return request to queue.enqueue(request)
    }

    @Test
    fun fileAndCompressedImageArriveByteIdentical() = runBlocking {
        // 100,000 / 16,384 ≈ 6.1, which rounds up to 7 segments.
        val document = Random(1).nextBytes(100_000) // 7 segments of 16 KB
        val documentFile = pickedFile("report.pdf", document)

        // A photo-like picture: smooth gradients with a little grain.
        val pixels = Random(2).let { r ->
            IntArray(480 * 320) { i ->
                val (x, y) = i % 480 to i / 480
                // Red follows x, green follows y and blue adds grain of 0 to 15, so the picture is
                // not flat and the JPEG still comes out smaller than the PNG.
                android.graphics.Color.rgb(x * 255 / 480, y * 255 / 320, (x + y + r.nextInt(16)) % 256)
            }
        }
        // Creates an empty picked file, which the PNG is then written into.
        val png = pickedFile("photo.png", ByteArray(0))
        png.outputStream().use {
            Bitmap.createBitmap(pixels, 480, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val pngUri = Uri.fromFile(png)
        assertTrue(isImageUri(rig.context, pngUri))
        assertFalse(isImageUri(rig.context, Uri.fromFile(documentFile)))
        // compressImage returns a new Uri to a JPEG, whose leading bytes FF D8 and smaller size
        // are checked below.
        val jpegUri = compressImage(rig.context, pngUri, jpegQuality = 80)
        assertNotEquals(pngUri, jpegUri)
        val jpeg = File(jpegUri.path!!).readBytes()
        assertEquals(0xFF.toByte(), jpeg[0]); assertEquals(0xD8.toByte(), jpeg[1])
        assertTrue(jpeg.size < png.length())

        val (first, started) = stageAndEnqueue(Uri.fromFile(documentFile), "report.pdf")
        assertTrue(first.stagedFilePath.startsWith(File(rig.context.noBackupFilesDir, "send-staging").path))
        // The first request for a contact starts at once, and the second waits at queue position
        // 1.
        assertEquals(EnqueueResult.Sending, started)
        val (second, queued) = stageAndEnqueue(jpegUri, "photo.jpg")
        assertEquals(EnqueueResult.Queued(1), queued)

        val receivedDocument = withTimeout(30_000) { receiver.arrival("report.pdf").await() }
        val receivedPhoto = withTimeout(30_000) { receiver.arrival("photo.jpg").await() }
        assertArrayEquals(document, receivedDocument.readBytes())
        assertArrayEquals(jpeg, receivedPhoto.readBytes())
        assertEquals(File(rig.context.filesDir, "transfers").canonicalPath, receivedPhoto.parentFile!!.canonicalPath)
        // Confirms the seven segments computed for the 100,000-byte document.
        assertEquals(7, receiver.segments["report.pdf"]!!.get())
        // The queue drained and removed the staged copies.
        withTimeout(10_000) { while (File(second.stagedFilePath).exists()) delay(20) }
        assertFalse(File(first.stagedFilePath).exists())
    }

    @Test
    fun transferCancelledMidwayStops() = runBlocking {
        // 100 × 16 KB splits into exactly 100 segments, so the send lasts about five seconds and
        // leaves time to cancel it.
        val bytes = Random(3).nextBytes(100 * 16 * 1024) // 100 segments, 50 ms apart
        val (request, started) = stageAndEnqueue(Uri.fromFile(pickedFile("big.bin", bytes)), "big.bin")
        assertEquals(EnqueueResult.Sending, started)
        val small = Random(5).nextBytes(20_000)
        assertEquals(EnqueueResult.Queued(1), stageAndEnqueue(Uri.fromFile(pickedFile("small.bin", small)), "small.bin").second)
        // Waits for at least three segments so that the cancel lands midway.
        withTimeout(30_000) { while ((receiver.segments["big.bin"]?.get() ?: 0) < 3) delay(10) }
        assertTrue(tracker.activeTransfers.value.containsKey(request.id))

        queue.cancelActiveSend("contact-1") // AttachmentCoordinator.cancelTransfer

        // The send has unwound once its staged copy is gone; nothing is sent after that.
        withTimeout(10_000) { while (File(request.stagedFilePath).exists()) delay(10) }
        val sent = receiver.segments["big.bin"]!!.get()
        // At least the 3 awaited segments arrived, and fewer than all 100.
        assertTrue("sent $sent of 100", sent in 3 until 100)
        assertFalse(receiver.arrival("big.bin").isCompleted)
        assertFalse(tracker.activeTransfers.value.containsKey(request.id))
        // Only the active file is cancelled: the one queued behind it is still sent.
        assertArrayEquals(small, withTimeout(30_000) { receiver.arrival("small.bin").await() }.readBytes())
        assertEquals(0, queue.getQueueDepth("contact-1"))
    }

    @Test
    fun fileOverTheSizeCapIsRefused() = runBlocking {
        // 2147 segments of the 16 KB chunk are the most a segment code can carry.
        val tooLarge = File(rig.context.cacheDir, "picked/huge.bin").apply {
            parentFile!!.mkdirs()
            // 2147 × 16,384 = 35,176,448 bytes fill exactly 2147 segments, so one more byte needs
            // 2148. setLength sizes the file without writing content.
            RandomAccessFile(this, "rw").use { it.setLength(2147L * 16 * 1024 + 1) }
        }
        // Calls sendFile directly, without the queue; the whole flow is one Failed value.
        val progress = messagingService.sendFile("contact-1", Uri.fromFile(tooLarge), "huge.bin").toList()
        assertEquals(
            listOf(FileTransferProgress.Failed(
                "File requires 2148 segments (max: 2147). Increase chunk size or reduce file size."
            )),
            progress
        )
        // The file was refused before any segment was sent.
        assertTrue(receiver.segments.isEmpty())
    }
}
