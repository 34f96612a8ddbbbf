/*
 * Deletes a chat for the current account: favorites are only emptied locally, and other chats are
 * left on the server when needed before being dropped from the chat list and history.
 */
package com.ixviria.messenger

import java.time.Instant

internal suspend fun MessengerModel.deleteChatAction(value: Chat, everyone: Boolean) {
    if (value.id == "favorites") {
        val ownerId = account!!.id
        replaceFavorites(emptyList())
        io { favoriteMedia.clear(ownerId) }
        if (chat?.id == "favorites") messages = emptyList()
        return@deleteChatAction
    }
    // A private chat deleted only for oneself is just hidden locally.
    if (everyone || value.type != "private") {
        requireOnline()
        io { api.leave(value) }
    }
    if (value.type == "private") {
        // Records the hide time and saves the whole hiddenChats map, as a string, under the
        // per-user cleared key.
        hiddenChats.put(value.id, Instant.now().toString())
        prefs.edit()
            .putString("$userPrefix.cleared", hiddenChats.toString())
            .apply()
    }
    chats = chats.filterNot { it.id == value.id }
    history.remove(value.id)
    if (chat?.id == value.id) closeChat()
}
