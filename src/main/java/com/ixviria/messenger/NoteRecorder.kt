/*
 * Records microphone audio as AAC in an MPEG-4 temp file in the cache directory. start creates the
 * file and recorder, and finish stops recording and returns the bytes with a duration. A failed
 * start and every finish end in cancel, which releases the recorder and deletes the file, so the
 * instance can record again.
 */
package com.ixviria.messenger

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.IOException

internal class NoteRecorder(private val context: Context) {
    private var output: File? = null
    private var recorder: MediaRecorder? = null
    private var startedAt = 0L

    @Throws(IOException::class)
    fun start() {
        val file = File.createTempFile("note-", ".m4a", context.cacheDir)
        output = file
        val nextRecorder = MediaRecorder(context)
        recorder = nextRecorder
        try {
            nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            nextRecorder.setAudioSamplingRate(24_000)
            nextRecorder.setAudioEncodingBitRate(48_000)
            // Caps the file at 30 MiB, which is 30 × 1024 × 1024 = 31,457,280 bytes.
            nextRecorder.setMaxFileSize(30L * 1024L * 1024L)
            nextRecorder.setOutputFile(file.absolutePath)
            nextRecorder.prepare()
            nextRecorder.start()
            startedAt = SystemClock.elapsedRealtime()
        } catch (error: Exception) {
            // Releases the half-configured recorder and deletes the temp file before rethrowing.
            cancel()
            throw error
        }
    }

    // Returns the recorded bytes and the duration in whole seconds (at least 1).
    fun finish(): Pair<ByteArray, Int> {
        // Throws IllegalArgumentException if no recording was started.
        val file = requireNotNull(output)
        try {
            requireNotNull(recorder).stop()
            // Elapsed milliseconds are floored to seconds, so 2,900 ms gives 2, and 400 ms is
            // raised to 1.
            return file.readBytes() to (((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt().coerceAtLeast(1))
        } finally {
            cancel()
        }
    }

    fun cancel() {
        recorder?.release()
        output?.delete()
        recorder = null
        output = null
    }
}
