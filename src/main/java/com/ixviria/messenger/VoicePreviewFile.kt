/*
 * Writes the bytes to a new voice-play temp file in cacheDir; nothing here deletes it.
 */
package com.ixviria.messenger

import android.content.Context
import java.io.File

suspend fun voicePreviewFile(context: Context, bytes: ByteArray): File =
    File.createTempFile("voice-play-", ".audio", context.cacheDir).apply { writeBytes(bytes) }
