/*
 * Reads one feedback photo on the IO dispatcher and publishes the outcome into two Compose states:
 * the upload with a cleared error on success, or an error text on failure.
 */
package com.ixviria.messenger

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFeedbackPhoto(
    context: Context,
    uri: Uri,
    feedbackPhoto: MutableState<Upload?>,
    feedbackError: MutableState<String?>,
) {
    try {
        val upload = withContext(Dispatchers.IO) {
            readFeedbackPhoto(context, uri)
        }
        feedbackPhoto.value = upload
        feedbackError.value = null
    } catch (error: CancellationException) {
        // Cancellation must propagate instead of being shown as an error
        throw error
    } catch (error: Exception) {
        // A failed load leaves feedbackPhoto unchanged, so any earlier photo stays shown.
        feedbackError.value = errorText(error)
    }
}
