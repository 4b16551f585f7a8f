package com.cymevio.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

private const val TAG = "ImageCompression"

/** Folder under cacheDir that holds compressed copies until they are staged for sending. */
private const val COMPRESSED_DIR = "compressed-images"

/** Longest side, in pixels, of a compressed image; larger images are decoded at a lower sample. */
private const val MAX_IMAGE_DIMENSION = 2560

/**
 * True when [uri] names an image: the resolver's type for content URIs, else the type of the
 * file extension, starts with "image/".
 */
fun isImageUri(context: Context, uri: Uri): Boolean {
    val type = if (uri.scheme == "content") {
        context.contentResolver.getType(uri)
    } else {
        null
    } ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase()
    )
    return type?.startsWith("image/") == true
}

/**
 * Re-encodes the image at [uri] as a JPEG of quality [jpegQuality] (1–100) in the cache and
 * returns the copy's file URI. Images wider or taller than [MAX_IMAGE_DIMENSION] are decoded at a
 * power-of-two sample that fits.
 *
 * Returns [uri] itself when the image cannot be decoded, when it is a GIF (re-encoding would drop
 * its animation), or when the JPEG would not be smaller than the original; the caller then sends
 * the original.
 */
fun compressImage(context: Context, uri: Uri, jpegQuality: Int): Uri {
    return try {
        val resolver = context.contentResolver
        if (isGif(context, uri)) return uri

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return uri

        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_IMAGE_DIMENSION) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: return uri
        val orientation = runCatching {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        val bitmap = applyExifOrientation(decoded, orientation)

        val dir = File(context.cacheDir, COMPRESSED_DIR).also { it.mkdirs() }
        val out = File(dir, "${UUID.randomUUID()}.jpg")
        try {
            FileOutputStream(out).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality.coerceIn(1, 100), stream)
            }
        } finally {
            bitmap.recycle()
        }

        val originalSize = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        if (originalSize in 1..out.length()) {
            // No gain: keep the original bytes.
            out.delete()
            uri
        } else {
            Uri.fromFile(out)
        }
    } catch (e: Exception) {
        Log.w(TAG, "Image compression failed, sending the original: ${e.message}")
        uri
    }
}

private fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
        else -> return bitmap
    }
    val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    if (rotated !== bitmap) bitmap.recycle()
    return rotated
}

private fun isGif(context: Context, uri: Uri): Boolean {
    val type = if (uri.scheme == "content") context.contentResolver.getType(uri) else null
    return type == "image/gif" ||
        MimeTypeMap.getFileExtensionFromUrl(uri.toString()).equals("gif", ignoreCase = true)
}
