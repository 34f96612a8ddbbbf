/*
 * Reads one picked file into an upload on the IO dispatcher and hands it to the model as the new
 * avatar. Any other failure becomes the model's notice text.
 */
package com.ixviria.messenger

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AvatarUploadTask(
    private val model: MessengerModel,
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Reading the picked file happens off the main thread.
            val upload = withContext(Dispatchers.IO) {
                // single() throws unless exactly one upload comes back, and that lands in the
                // generic catch below.
                context.readUploads(listOf(uri), true).single()
            }
            model.changeAvatar(upload)
        } catch (error: CancellationException) {
            // Rethrown so cancellation is not turned into a notice by the catch below.
            throw error
        } catch (error: Exception) {
            model.notice = errorText(error)
        }
    }
}
