package com.ixviria.messenger

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Draws one attachment row per index of items.
 */
private class PeerItemContent(
    private val items: List<Media>,
    private val model: MessengerModel,
    private val context: Context,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(itemsScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        val media = items[index]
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
