/*
 * Writes the bytes into the file, replacing anything already stored there.
 */
package com.ixviria.messenger

import java.io.File

internal suspend fun writeCircleVideo(file: File, bytes: ByteArray) {
    file.writeBytes(bytes)
}
