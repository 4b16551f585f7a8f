/*
 * Records microphone audio into an AAC file in an MPEG-4 container under the app's private
 * transfers directory, holding one MediaRecorder and its output file in fields. prepareAndStart
 * sets both fields, and the stop, cancel and release methods then read and clear them.
 * stopRecording keeps the file for the caller and leaves outputFile set. cancelRecording and
 * releaseAndDeleteFile delete the file, while release only forgets it.
 */
package com.cymevio.android.service.audio

import android.app.Application
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import com.cymevio.android.domain.model.MediaLocation
import com.cymevio.android.domain.repository.AudioRecorder
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AudioRecorderManager @Inject constructor(
    private val application: Application
) : AudioRecorder {
    companion object { private const val TAG = "AudioRecorderManager" }

    private var outputFile: File? = null
    private var recorder: MediaRecorder? = null

    override suspend fun prepareAndStart(): MediaLocation {
        val dir = File(application.filesDir, "transfers").apply { mkdirs() }
        // A random UUID in the name gives each recording its own file.
        val file = File(dir, "voice_${UUID.randomUUID()}.m4a")

        val rec = createMediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(128_000)
            setAudioSamplingRate(44_100)
            setOutputFile(file.absolutePath)
        }
        // The fields are set before prepare so the other methods can reach this recorder and file.
        // The catch block resets them if prepare fails.
        recorder = rec
        outputFile = file
        try {
            // prepare runs on the IO dispatcher. Any exception releases the recorder, deletes the
            // file, clears both fields and is rethrown.
            withContext(Dispatchers.IO) { rec.prepare() }
        } catch (e: Exception) {
            safeRelease(rec)
            recorder = null
            file.delete()
            outputFile = null
            throw e
        }
        // If the caller was cancelled during prepare, this throws before start. The recorder and
        // file then stay in the fields for cancelRecording or release to clean up.
        coroutineContext.ensureActive()
        rec.start()
        return MediaLocation.File(file.absolutePath)
    }

    /**
     * Returns false when there is no recorder or when stop throws. The recorder is released in
     * both cases, but outputFile is not cleared.
     */
    override fun stopRecording(): Boolean {
        val rec = recorder ?: return false
        return try {
            rec.stop()
            true
        } catch (e: RuntimeException) {
            Log.w(TAG, "MediaRecorder.stop() failed", e)
            false
        } finally {
            safeRelease(rec)
            recorder = null
        }
    }

    override fun cancelRecording() {
        recorder?.let { rec ->
            try { rec.stop() } catch (_: RuntimeException) { /* ignorado; el archivo se borra abajo */ }
            safeRelease(rec)
            recorder = null
        }
        outputFile?.delete()
        outputFile = null
    }

    override fun release() {
        recorder?.let { safeRelease(it) }
        recorder = null
        outputFile = null
    }

    override fun releaseAndDeleteFile() {
        recorder?.let { safeRelease(it) }
        recorder = null
        outputFile?.delete()
        outputFile = null
    }

    /**
     * Returns the peak amplitude that MediaRecorder has seen since the previous query. It returns
     * 0 when there is no recorder or when the query throws.
     */
    override fun getAmplitude(): Int =
        try { recorder?.maxAmplitude ?: 0 } catch (_: Exception) { 0 }

    /**
     * From API 31 the recorder is built with the application context. Older versions use the
     * deprecated no-argument constructor.
     */
    @Suppress("DEPRECATION")
    private fun createMediaRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(application)
        else MediaRecorder()

    /**
     * Release errors are logged and swallowed, so callers can still clear their fields and delete
     * files afterwards.
     */
    private fun safeRelease(rec: MediaRecorder) {
        try {
            rec.release()
        } catch (e: Exception) {
            Log.w(TAG, "MediaRecorder.release() failed", e)
        }
    }
}
