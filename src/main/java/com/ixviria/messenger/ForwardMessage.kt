/*
 * Forwards a message in one of two ways: into the local favorites chat, copying its media into
 * favorite storage, or to a server chat by re-uploading its attachments. Both paths end by setting
 * the notice.
 */
package com.ixviria.messenger

import java.time.Instant
import java.util.UUID

internal suspend fun MessengerModel.forwardMessage(target: Chat, message: Message) {
    if (target.id == "favorites") {
        val ownerId = account!!.id
        val attachments = io {
            storeFavoriteMedia(
                ownerId,
                message.attachments.map { media ->
                    Upload(readMedia(ownerId, media), media.extension, media.name)
                },
            )
        }
        // The copy keeps the original body but gets a fresh id, the owner as author, the current
        // time and no reactions.
        val favorite = message.copy(
            id = UUID.randomUUID().toString(),
            author = ownerId,
            time = Instant.now().toString(),
            attachments = attachments,
            reactions = emptyMap(),
        )
        try {
            replaceFavorites(localFavorites + favorite)
        } catch (e: Exception) {
            // Drop the stored copies of the media if the favorite could not be saved.
            io { favoriteMedia.remove(ownerId, attachments) }
            throw e
        }
        // The visible list is refreshed only while favorites is the open chat.
        if (chat?.id == "favorites") messages = localFavorites
        notice = "Сообщение переслано"
        return@forwardMessage
    }
    requireOnline()
    io {
        val attachments = message.attachments.map { media ->
            Upload(readMedia(api.userId!!, media), media.extension, media.name)
        }
        api.send(target, message.body, attachments)
    }
    // Reload only when the target is the open chat.
    if (chat?.id == target.id) loadMessages(true)
    notice = "Сообщение переслано"
}
