/*
 * Re-encodes an upload's image bytes as JPEG at quality 75 and returns the resulting bytes.
 */
package com.ixviria.messenger

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

internal fun compressUploadJpeg(upload: Upload): ByteArray {
    // A null decode result throws IllegalStateException carrying this message.
    val big = checkNotNull(decodeBounded(upload.bytes, 1600)) { "Не удалось открыть фото" }
    return ByteArrayOutputStream().use { output ->
        check(big.compress(Bitmap.CompressFormat.JPEG, 75, output))
        // The compressed photo must not exceed 10 MiB.
        output.toByteArray().also { require(it.size <= 10_485_760) }
    }
}
