/*
 * Draws the attachment at a lazy list index as a row. Tapping it has the model open the attachment
 * and pass the resulting bytes to context.openBytes.
 */
package com.ixviria.messenger

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.runtime.Composable

internal class PeerItemContent(
    private val items: List<Media>,
    private val model: MessengerModel,
    private val context: Context,
) {
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        val media = items[index]
        // A null name falls back to a fixed label, and the extension is uppercased, so "pdf" shows
        // as "PDF".
        PersonRow(
            title = media.name ?: "Вложение",
            subtitle = media.extension.uppercase(),
            icon = Icons.Outlined.AttachFile,
            onClick = {
                model.openAttachment(media) { bytes -> context.openBytes(media, bytes) }
            },
        )
    }
}
