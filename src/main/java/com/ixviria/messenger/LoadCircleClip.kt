/*
 * Returns the upload and the number that callers put into a circle marker.
 */
package com.ixviria.messenger

import java.io.File

internal suspend fun loadCircleClip(file: File): Pair<Upload, Int> {
    return loadCircleVideo(file)
}
