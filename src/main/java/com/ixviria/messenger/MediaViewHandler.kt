/*
 * Binds one message and its preview states, so a tapped media item of that message opens through
 * viewMedia.
 */
package com.ixviria.messenger

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class MediaViewHandler(
    val message: Message,
    val model: MessengerModel,
    val context: Context,
    val videoPreview: MutableState<ByteArray?>,
    val preview: MutableState<Bitmap?>,
    val voicePreview: MutableState<ByteArray?>
) : (Media) -> Unit {
    override fun invoke(media: Media) {
        // The last argument is true only when MessageFormat.videoSeconds returns a value for the
        // message body, checked again on each tap.
        viewMedia(model, context, videoPreview, preview, voicePreview, media, MessageFormat.videoSeconds(message.body) != null)
    }
}
