package com.ixviria.messenger

import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun captureCircleVideo(
    model: MessengerModel,
    file: File,
    pending: MutableState<List<Upload>>,
    pendingMarker: MutableState<String?>
) {
    try {
        // The clip is loaded on the IO dispatcher, keeping file reading off the caller's thread.
        val clip = withContext(Dispatchers.IO) { loadCircleClip(file) }
        // A one-item list replaces any uploads that were already pending.
        pending.value = listOf(clip.first)
        // A second value of 7 gives the marker "[circle:7]".
        pendingMarker.value = "[circle:${clip.second}]"
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        model.notice = errorText(exception)
    } finally {
        // The recorded source file is no longer needed once the clip has been loaded or has failed.
        file.delete()
    }
}
