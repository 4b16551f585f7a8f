/*
 * Manages the app's on-disk file storage: it reads shared content by URI, copies it into private
 * folders, and keeps encrypted segments until a transfer is finished. Finished files live in a
 * transfers folder under filesDir. Incoming segments, store-forward payloads, file-staging
 * segments and send staging all live under noBackupFilesDir. Incoming segments are written one at
 * a time, keyed by file id and segment code, then decrypted and joined in the caller's order into
 * one transfers file, after which the segment folder is removed. Store-forward and staging writes
 * return a path relative to the no-backup root, and later reads and deletes take that path back.
 */
package com.cymevio.android.data.repository

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import com.cymevio.android.domain.model.FileItem
import com.cymevio.android.domain.model.MediaLocation
import com.cymevio.android.domain.repository.FileStagingStorage
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.util.readTextSnippet
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * Implements both [FileStorageRepository] (coarse file ops) and
 * [FileStagingStorage] (segmented staging for in-flight transfers).
 *
 * Store-forward payload reads/deletes and file-staging operations validate that the
 * canonical path stays under the no-backup storage root.
 */
@Singleton
class FileStorageRepositoryImpl @Inject constructor(
    @ApplicationContext private val context: Context
) : FileStorageRepository, FileStagingStorage {

    /**
     * Evaluated on every access, so each call resolves the no-backup root afresh; incoming,
     * store-forward and staging data all sit under it.
     */
    private val incomingDirBase: File get() = context.noBackupFilesDir
    /**
     * Finished transfer files sit under the ordinary files directory, unlike the segment data
     * above.
     */
    private val transfersDirBase: File get() = context.filesDir

    /**
     * mkdirs runs on every call, so callers can write straight into the returned folder without
     * checking that it exists.
     */
    private fun resolveTransfersDir(): File = File(transfersDirBase, TRANSFERS_DIR).also { it.mkdirs() }
    private fun resolveIncomingDir(fileId: String): File =
        File(incomingDirBase, "$INCOMING_DIR/${fileId.sanitize()}").also { it.mkdirs() }
    private fun resolveStoreForwardDir(): File =
        File(incomingDirBase, STORE_FORWARD_DIR).also { it.mkdirs() }

    // ── Utility ───────────────────────────────────────────────────────────────

    /**
     * Sanitize a path component to prevent path traversal attacks.
     * Throws [IllegalArgumentException] if the result would be blank after
     * substitution.
     */
    private fun String.sanitize(): String {
        // Slashes and backslashes become underscores first, then each ".." does, so "a/../b"
        // becomes "a_.._b" and then "a___b", which leaves one path segment.
        val result = replace(Regex("[/\\\\]"), "_").replace("..", "_")
        // An empty or all-whitespace input stays blank and fails here with
        // IllegalArgumentException instead of naming the parent folder.
        require(result.isNotBlank()) { "Invalid path component" }
        return result
    }

    /**
     * Convert the string encoding stored in [MediaLocation] back to a [Uri].
     */
    private fun MediaLocation.toUri(): Uri = Uri.parse(encoded)

    // ── FileStorageRepository ─────────────────────────────────────────────────

    override fun readChunks(location: MediaLocation, chunkSize: Int): Flow<ByteArray> = flow {
        val uri = location.toUri()
        val inputStream: InputStream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Cannot open URI: $uri")
        inputStream.use { stream ->
            val buffer = ByteArray(chunkSize)
            var bytesRead: Int
            // A single read may return fewer bytes than the buffer holds, so chunks other than the
            // last can also be short.
            while (stream.read(buffer).also { bytesRead = it } != -1) {
                // The buffer is reused on each pass, so every emitted chunk is a copy; without it,
                // a collector holding an earlier chunk would see it overwritten. With chunkSize 4
                // and a 10-byte stream read in full, the chunks have 4, 4 and 2 bytes.
                emit(
                    if (bytesRead == chunkSize) buffer.copyOf()
                    else buffer.copyOfRange(0, bytesRead)
                )
            }
        }
    }.flowOn(Dispatchers.IO)

    override suspend fun writeFile(fileName: String, chunks: List<ByteArray>): File =
        withContext(Dispatchers.IO) {
            // The name is sanitized, so the file always lands directly in the transfers folder. A
            // file with the same name is overwritten, with the chunks written in list order.
            File(resolveTransfersDir(), fileName.sanitize()).also { file ->
                file.outputStream().use { fos -> chunks.forEach { fos.write(it) } }
            }
        }

    override suspend fun deleteTransferFile(fileName: String) {
        withContext(Dispatchers.IO) {
            // A missing file is not an error; the Boolean result of delete is ignored.
            File(resolveTransfersDir(), fileName.sanitize()).delete()
        }
    }

    override suspend fun getTransferFiles(): List<FileItem> = withContext(Dispatchers.IO) {
        val dir = resolveTransfersDir()
        // The folder was just created by resolveTransfersDir, so this branch only runs if mkdirs
        // failed.
        if (!dir.exists()) return@withContext emptyList()
        dir.listFiles()
            ?.filter { it.isFile }
            ?.map { file ->
                val ext = file.extension.lowercase()
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                // Only text/plain files get a preview snippet read from disk; all others keep a
                // null snippet.
                val textPreview = if (mimeType == "text/plain") {
                    file.readTextSnippet()
                } else {
                    null
                }
                FileItem(
                    name = file.name,
                    path = file.absolutePath,
                    size = file.length(),
                    createdAt = file.lastModified(),
                    mimeType = mimeType,
                    textSnippet = textPreview
                )
            }
            ?.sortedByDescending { it.createdAt }
            ?: emptyList()
    }

    override suspend fun getFileSize(location: MediaLocation): Long =
        withContext(Dispatchers.IO) {
            val uri = location.toUri()
            // For file URIs a missing or empty file gives -1 instead of 0, so callers cannot tell
            // "empty" from "unknown".
            if (uri.scheme == "file") return@withContext uri.path?.let { File(it).length() }
                ?.takeIf { it > 0L } ?: -1L

            // 1. Try to get size via ContentResolver Cursor
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // OpenableColumns.SIZE may be absent or zero for some providers; either case
                    // falls through to the next method.
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex != -1) {
                        val size = cursor.getLong(sizeIndex)
                        if (size > 0L) return@withContext size
                    }
                }
            }

            // 2. Try to get size via AssetFileDescriptor
            try {
                context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                    val len = afd.length
                    // AssetFileDescriptor.UNKNOWN_LENGTH and zero both fall through to the stream
                    // count.
                    if (len != android.content.res.AssetFileDescriptor.UNKNOWN_LENGTH &&
                        len > 0L
                    ) {
                        return@withContext len
                    }
                }
            } catch (_: Exception) {
                // Ignore and fallback to stream reading
            }

            // 3. Last fallback: count bytes by reading the whole stream
            try {
                // Reading the whole stream in 8 KiB blocks gives an exact count but costs one full
                // pass over the content.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    var totalBytes = 0L
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (stream.read(buffer).also { bytesRead = it } != -1) {
                        totalBytes += bytesRead
                    }
                    // A stream of zero bytes still ends in -1, the same as if all three methods
                    // failed.
                    if (totalBytes > 0L) return@withContext totalBytes
                }
            } catch (_: Exception) {
                // Ignore and fallback to -1L
            }

            -1L
        }

    override suspend fun getFileName(location: MediaLocation): String? =
        withContext(Dispatchers.IO) {
            val uri = location.toUri()
            // For file URIs the name is the last path part; lastPathSegment is used only if the
            // URI has no path.
            if (uri.scheme == "file") return@withContext uri.path?.let { File(it).name }
                ?: uri.lastPathSegment
            context.contentResolver.query(
                uri, null, null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // DISPLAY_NAME is the name the provider shows to users; if the column is
                    // missing, the URI's last segment is used.
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) return@withContext cursor.getString(nameIndex)
                }
            }
            uri.lastPathSegment
        }

    override suspend fun getMimeType(location: MediaLocation): String? =
        withContext(Dispatchers.IO) {
            val uri = location.toUri()
            // File URIs are typed from the extension alone, so a file without a known extension
            // gives null.
            if (uri.scheme == "file") {
                return@withContext uri.path?.let { path ->
                    val ext = File(path).extension.lowercase()
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                }
            }
            // The provider's declared type wins; the extension of the last URI segment is used
            // only when the provider returns none.
            context.contentResolver.getType(uri) ?: uri.lastPathSegment?.let { segment ->
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(segment).extension.lowercase())
            }
        }

    override suspend fun copyToTransfers(location: MediaLocation, fileName: String): File =
        withContext(Dispatchers.IO) {
            val sourceUri = location.toUri()
            val dir = resolveTransfersDir()

            if (sourceUri.scheme == "file") {
                val path = sourceUri.path
                if (path != null) {
                    val sourceFile = File(path)
                    // A file whose direct parent is already the transfers folder is returned as it
                    // is, with no copy; files in subfolders of it are still copied.
                    if (sourceFile.exists() && sourceFile.parentFile?.canonicalPath == dir.canonicalPath) {
                        return@withContext sourceFile
                    }
                }
            }

            // An eight-character UUID prefix keeps copies of the same name apart, giving names
            // such as "1a2b3c4d_photo.jpg".
            val shortId = UUID.randomUUID().toString().take(8)
            val targetName = "${shortId}_${fileName.sanitize()}"
            val targetFile = File(dir, targetName)

            val inputStream = context.contentResolver.openInputStream(sourceUri)
                ?: throw IllegalArgumentException("Cannot open URI: $sourceUri")
            inputStream.use { input ->
                FileOutputStream(targetFile).use { output -> input.copyTo(output) }
            }
            targetFile
        }

    /**
     * Returns an absolute path string instead of a File, unlike copyToTransfers.
     */
    override suspend fun copyToSendStaging(location: MediaLocation, fileName: String): String =
        withContext(Dispatchers.IO) {
            val sourceUri = location.toUri()

            // If the source is already a direct file path inside our app's filesDir, use it directly.
            if (sourceUri.scheme == "file") {
                val path = sourceUri.path
                if (path != null) {
                    val sourceFile = File(path)
                    if (sourceFile.exists()) {
                        val canonical = sourceFile.canonicalPath
                        val appFilesCanonical = context.filesDir.canonicalPath
                        // Existing files whose canonical path begins with the app's files
                        // directory path are used in place, and their absolute path is returned.
                        if (canonical.startsWith(appFilesCanonical)) {
                            return@withContext sourceFile.absolutePath
                        }
                    }
                }
            }

            // Otherwise copy into app-private send staging.
            val stagingDir = File(incomingDirBase, "send-staging").also { it.mkdirs() }
            val shortId = UUID.randomUUID().toString().take(8)
            val targetName = "${shortId}_${fileName.sanitize()}"
            val targetFile = File(stagingDir, targetName)

            val inputStream = context.contentResolver.openInputStream(sourceUri)
                ?: throw IllegalArgumentException("Cannot open URI: $sourceUri")
            inputStream.use { input ->
                FileOutputStream(targetFile).use { output -> input.copyTo(output) }
            }
            targetFile.absolutePath
        }

    // ── FileStagingStorage ────────────────────────────────────────────────────

    override fun getTransfersDir(): File = resolveTransfersDir()

    /**
     * The returned folder is the base that relative paths from writeStoreForwardPayload and
     * writeFileStagingSegment are resolved against.
     */
    override fun getStagingRoot(): File = incomingDirBase

    override suspend fun writeIncomingSegment(
        fileId: String,
        segmentCode: Int,
        data: ByteArray
    ) = withContext(Dispatchers.IO) {
        // Each segment is stored as "<segmentCode>.bin", so writing the same code twice replaces
        // the earlier bytes.
        File(resolveIncomingDir(fileId), "$segmentCode.bin").writeBytes(data)
    }

    override suspend fun readIncomingSegment(fileId: String, segmentCode: Int): ByteArray? =
        withContext(Dispatchers.IO) {
            val f = File(resolveIncomingDir(fileId), "$segmentCode.bin")
            // A segment that was never written gives null instead of throwing.
            if (f.exists()) f.readBytes() else null
        }

    override suspend fun getReceivedSegmentCodes(fileId: String): Set<Int> =
        withContext(Dispatchers.IO) {
            // Built without resolveIncomingDir, so asking about an unknown id does not create an
            // empty folder.
            val dir = File(incomingDirBase, "$INCOMING_DIR/${fileId.sanitize()}")
            if (!dir.exists()) return@withContext emptySet()
            // Names that are not whole numbers, such as leftover temp files, are skipped; "7.bin"
            // gives 7.
            dir.listFiles()
                ?.mapNotNull { it.nameWithoutExtension.toIntOrNull() }
                ?.toSet()
                ?: emptySet()
        }

    override suspend fun deleteIncomingTransfer(fileId: String) {
        withContext(Dispatchers.IO) {
            File(incomingDirBase, "$INCOMING_DIR/${fileId.sanitize()}").deleteRecursively()
        }
    }

    /**
     * segmentCodes sets the byte order of the output; each stored segment is passed through
     * decryptSegment before it is appended.
     */
    override suspend fun assembleFileFromDisk(
        fileName: String,
        fileId: String,
        segmentCodes: List<Int>,
        decryptSegment: (ByteArray) -> ByteArray
    ): File = withContext(Dispatchers.IO) {
        val outFile = File(resolveTransfersDir(), "${UUID.randomUUID().toString().take(8)}_${fileName.sanitize()}")
        val incomingDirForId = File(incomingDirBase, "$INCOMING_DIR/${fileId.sanitize()}")
        try {
            FileOutputStream(outFile).use { fos ->
                segmentCodes.forEach { code ->
                    ensureActive()
                    val file = File(incomingDirForId, "$code.bin")
                    // A missing segment makes readBytes throw, and the catch below removes the
                    // partial output.
                    val encrypted = file.readBytes()
                    // Decrypt each segment before writing it to the output file.
                    fos.write(decryptSegment(encrypted))
                }
            }
        } catch (e: Throwable) {
            // Any failure, including cancellation or an exception from decryptSegment, removes the
            // partial output and rethrows, while the segments stay on disk for another try.
            outFile.delete()
            throw e
        }
        // Segments are removed only after the output stream has closed without error.
        incomingDirForId.deleteRecursively()
        outFile
    }

    override suspend fun writeStoreForwardPayload(messageId: String, data: ByteArray): String =
        withContext(Dispatchers.IO) {
            // The returned relative path is the value that readStoreForwardPayload and
            // deleteStoreForwardPayload expect back.
            val relativePath = "$STORE_FORWARD_DIR/${messageId.sanitize()}.bin"
            val targetFile = File(incomingDirBase, relativePath)
            // Ensure the full ancestor chain exists, not just the immediate parent.
            targetFile.parentFile?.mkdirs()
            targetFile.writeBytes(data)
            relativePath
        }

    /**
     * Reads the file at [relativePath] under [incomingDirBase].
     *
     * Security: rejects any path that escapes [incomingDirBase] via canonical-path
     * validation (blocks "../" traversal in relativePath).
     */
    override suspend fun readStoreForwardPayload(relativePath: String): ByteArray? {
        return withContext(Dispatchers.IO) {
            // canonicalFile resolves any ".." and symbolic links before the check, so the
            // comparison uses the real location.
            val target = File(incomingDirBase, relativePath).canonicalFile
            // File.startsWith compares whole path parts, not raw string prefixes.
            require(target.startsWith(incomingDirBase.canonicalFile)) { "Path escapes storage root" }
            if (target.exists()) target.readBytes() else null
        }
    }

    /**
     * Deletes the file at [relativePath] under [incomingDirBase].
     *
     * Security: validates canonical path stays inside [incomingDirBase] to prevent
     * a malformed relativePath from deleting files outside the sandbox.
     */
    override suspend fun deleteStoreForwardPayload(relativePath: String) {
        withContext(Dispatchers.IO) {
            val target = File(incomingDirBase, relativePath).canonicalFile
            require(target.startsWith(incomingDirBase.canonicalFile)) { "Path escapes storage root" }
            // A missing file is not an error; the Boolean result of delete is ignored.
            target.delete()
        }
    }

    override suspend fun getStoreForwardSizeBytes(): Long = withContext(Dispatchers.IO) {
        // resolveStoreForwardDir creates the folder if needed, so an empty store gives 0 instead
        // of failing.
        resolveStoreForwardDir().walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    override suspend fun getAvailableDiskSpace(): Long = withContext(Dispatchers.IO) {
        // StatFs reports free space for the filesystem that holds the no-backup root, which is
        // where segments and payloads are written.
        val statsFs = StatFs(incomingDirBase.path)
        statsFs.availableBytes
    }

    // ── File staging ──────────────────────────────────────────────────────────

    /**
     * Writes [data] to:
     *   noBackupFilesDir/prvc-store-forward/{fileId.sanitize()}/{segmentCode}.bin
     *
     * Returns the relativePath (relative to noBackupFilesDir).
     */
    override suspend fun writeFileStagingSegment(
        fileId: String,
        segmentCode: Int,
        data: ByteArray
    ): String = withContext(Dispatchers.IO) {
        // Segments are grouped by sanitized file id, so deleteFileStagingDir can remove one file's
        // segments in one step.
        val relPath = "$FILE_STAGING_DIR/${fileId.sanitize()}/$segmentCode.bin"
        val target = File(incomingDirBase, relPath).canonicalFile
        require(target.startsWith(incomingDirBase.canonicalFile)) { "Path escapes storage root" }
        // The folder for the file id is created only when its first segment is written.
        target.parentFile?.mkdirs()
        target.writeBytes(data)
        relPath
    }

    /**
     * Reads the staged segment [segmentCode] of [fileId] under [incomingDirBase].
     *
     * Security: rejects paths that escape [incomingDirBase] via canonical validation.
     */
    override suspend fun readFileStagingSegment(fileId: String, segmentCode: Int): ByteArray? {
        return withContext(Dispatchers.IO) {
            val target = File(
                incomingDirBase,
                "$FILE_STAGING_DIR/${fileId.sanitize()}/$segmentCode.bin"
            ).canonicalFile
            require(target.startsWith(incomingDirBase.canonicalFile)) { "Path escapes storage root" }
            // A segment that was never staged gives null.
            if (target.exists()) target.readBytes() else null
        }
    }

    /**
     * Recursively deletes the directory tree under
     *   noBackupFilesDir/prvc-store-forward/{fileId.sanitize()}/
     */
    override suspend fun deleteFileStagingDir(fileId: String) {
        withContext(Dispatchers.IO) {
            val target = File(
                incomingDirBase,
                "$FILE_STAGING_DIR/${fileId.sanitize()}"
            ).canonicalFile
            require(target.startsWith(incomingDirBase.canonicalFile)) { "Path escapes storage root" }
            // Removes every staged segment of this file id along with its folder; a missing folder
            // is not an error.
            target.deleteRecursively()
        }
    }

    /**
     * Recursively deletes the [FILE_STAGING_DIR] root — wipes all file-staging data.
     */
    override suspend fun deleteAllFileStagingData() {
        withContext(Dispatchers.IO) {
            // The checked target is the staging root itself, so only a broken constant could fail
            // the check.
            val target = File(incomingDirBase, FILE_STAGING_DIR).canonicalFile
            require(target.startsWith(incomingDirBase.canonicalFile)) { "Path escapes storage root" }
            target.deleteRecursively()
        }
    }

    /**
     * Walks the [FILE_STAGING_DIR] tree and sums all regular file lengths.
     */
    override suspend fun getFileStagingSizeBytes(): Long = withContext(Dispatchers.IO) {
        val dir = File(incomingDirBase, FILE_STAGING_DIR)
        // Unlike getStoreForwardSizeBytes, this does not create the folder, so a missing folder
        // gives 0 directly.
        if (!dir.exists()) return@withContext 0L
        dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    override suspend fun listFileStagingIds(): List<String> = withContext(Dispatchers.IO) {
        val dir = File(incomingDirBase, FILE_STAGING_DIR)
        if (!dir.exists()) return@withContext emptyList()
        // Names come from disk, so they are the sanitized form of each id; an id "a/b" is listed
        // as "a_b".
        dir.listFiles()?.filter { it.isDirectory }?.map { it.name } ?: emptyList()
    }

    /**
     * Deletes files at [paths] after verifying each path resolves to a location
     * inside [resolveTransfersDir]. Paths outside the transfers sandbox are
     * skipped and logged rather than deleted.
     *
     * Returns the number of files that could not be deleted.
     */
    override suspend fun deleteTransferFilesAtPaths(paths: List<String>): Int =
        withContext(Dispatchers.IO) {
            // Each path is resolved to its canonical form and compared part by part with the
            // canonical transfers folder.
            val sandboxPath = resolveTransfersDir().canonicalFile.toPath()
            var failCount = 0
            paths.forEach { path ->
                val target = File(path).canonicalFile
                if (!target.toPath().startsWith(sandboxPath)) {
                    Log.w(TAG, "Skipping path outside transfers sandbox")
                    // Paths outside the folder are skipped and not counted as failures.
                    return@forEach
                }
                // Files that are already gone count as done; only an existing file that refuses
                // deletion raises the count.
                if (target.exists() && !target.delete()) {
                    Log.w(TAG, "Could not delete transfer file")
                    failCount++
                }
            }
            failCount
        }

    /**
     * Folder names below are joined onto the two roots above; STORE_FORWARD_DIR and
     * FILE_STAGING_DIR are different folders.
     */
    companion object {
        private const val TAG = "FileStorageRepo"
        private const val TRANSFERS_DIR = "transfers"
        private const val INCOMING_DIR = "incoming-transfers"
        private const val STORE_FORWARD_DIR = "store-forward"
        private const val FILE_STAGING_DIR = "prvc-store-forward"
    }
}
