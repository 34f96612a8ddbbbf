package com.ixviria.messenger

import java.time.Instant
import java.util.UUID

/**
 * Sends [text] with [uploads] to [selected] (or edits [currentEdit] when set).
 * Prefixes the body with a quote when [quote] is present.
 *
 * Favorites are stored locally; other chats go through the server and
 * reload their messages afterwards. When [selected] is the open chat,
 * clears [MessengerModel.draft] if it still equals [text], and clears
 * [MessengerModel.editing] and [MessengerModel.replying].
 *
 * [sent] is invoked afterwards, then [MessengerModel.refreshChats] runs.
 */
suspend fun MessengerModel.send(
    text: String,
    uploads: List<Upload>,
    currentEdit: Message?,
    quote: Message?,
    selected: Chat,
    sent: () -> Unit,
) {
    val body = text.trim()
    // Whitespace-only text without uploads returns early, so sent and refreshChats never run.
    if (body.isEmpty() && uploads.isEmpty()) return

    // New attachments can't be added while editing a message.
    require(currentEdit == null || uploads.isEmpty()) {
        "Сохраните новые вложения отдельным сообщением"
    }

    // Prefix the body with a quote of the replied-to message.
    val replyToText = quote?.takeIf { it.body.isNotBlank() }?.let { reply ->
        val author = if (reply.author == account?.id) {
            account?.name.orEmpty()
        } else {
            selected.peer?.name ?: "…"
        }
        MessageFormat.withQuote(author, reply.body, body)
    } ?: body

    // Only a new message gets the composer's current expiry stamp.
    val finalBody = MessageFormat.withTtl(replyToText, currentEdit?.let { 0 } ?: expiry)

    if (selected.id == "favorites") {
        // Throws when no account is set; favorites are keyed by its id.
        val accountId = account!!.id
        // Favorites are stored locally and never sent to the server.
        val editId = currentEdit?.id
        if (editId == null) {
            // New local favorite.
            val storedRefs = io { storeFavoriteMedia(accountId, uploads) }
            // Stores the trimmed body alone; the quote and expiry stamp in finalBody reach only
            // server chats.
            val favMsg = Message(
                UUID.randomUUID().toString(),
                accountId,
                body,
                Instant.now().toString(),
                storedRefs,
            )
            try {
                replaceFavorites(localFavorites + favMsg)
            } catch (e: Exception) {
                // Roll back file writes if the record could not be persisted.
                io { favoriteMedia.remove(accountId, storedRefs) }
                // Rethrown after cleanup, so composer state, sent and refreshChats are skipped.
                throw e
            }
        } else {
            // Edit existing favorite — body only; media is fixed.
            replaceFavorites(localFavorites.map {
                // Marks the favorite edited; id, author and time stay as stored.
                if (it.id == editId) it.copy(body = body, edited = true) else it
            })
        }
        if (chat?.id == selected.id) messages = localFavorites
    } else {
        // Demo mode never calls edit or send; only requireOnline runs.
        if (demo) requireOnline() else if (currentEdit != null) {
            io { api.edit(selected, currentEdit, finalBody) }
            loadMessages(true)
        } else {
            // If sending fails, the composer state below is left untouched.
            io { api.send(selected, finalBody, uploads) }
            loadMessages(true)
        }
    }

    if (chat?.id == selected.id) {
        // Compared with the untrimmed text, so a draft changed while sending survives.
        if (draft == text) {
            draft = ""
        }
        editing = null
        replying = null
    }
    sent()
    refreshChats()
}
