package com.ixviria.messenger

import android.content.SharedPreferences
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MessengerModel(
    val prefs: SharedPreferences,
    private val vault: Vault,
    val favoriteMedia: FavoriteMedia,
    val api: MessengerApi,
) {

    internal lateinit var localFavorites: List<Message>
    private lateinit var hiddenChats: JSONObject

    fun remove(message: Message, everyone: Boolean) {
        action {
            val target = chat ?: return@action
            // The favorites chat exists only on this device: deleting there edits the local list
            // and drops its stored media, with no server call.
            if (target.id == "favorites") {
                val updated = localFavorites.filterNot { it.id == message.id }
                replaceFavorites(updated)
                val owner = account!!.id
                io { favoriteMedia.remove(owner, message.attachments) }
                messages = localFavorites
            } else if (everyone) {
                // Deleting for everyone needs the server, so it fails early when offline, then
                // reloads the chat.
                requireOnline()
                io { api.delete(target, message) }
                loadMessages(true)
            } else {
                val key = "$userPrefix.hiddenMessages"
                val hidden = prefs.getStringSet(key, emptySet()).orEmpty()
                // Hiding for this user only is stored per account, and a new set is written rather
                // than changing the one prefs returned.
                prefs.edit().putStringSet(key, hidden + message.id).apply()
                messages = messages.filterNot { it.id == message.id }
            }
        }
    }

    fun displayedMessages(now: Instant = Instant.now()): List<Message> {
        val key = "$userPrefix.hiddenMessages"
        val hidden = prefs.getStringSet(key, emptySet()).orEmpty()
        return messages.filter { message ->
            if (message.id in hidden || MessageFormat.expired(message, now)) return@filter false
            if (!showMessageSearch || messageQuery.isBlank()) return@filter true
            // Case-insensitive match on the text or any attachment name; attachments without a
            // name never match.
            message.body.contains(messageQuery, true) || message.attachments.any {
                it.name?.contains(messageQuery, true) == true
            }
        }
    }

    fun react(message: Message, emoji: String) = action {
        val target = chat ?: return@action
        requireOnline()
        io { api.react(target, message, emoji) }
        loadMessages(true)
    }

    fun forward(message: Message, target: Chat) = action { forwardMessage(target, message) }

    fun deleteChat(value: Chat, everyone: Boolean) = action { delete(value, everyone) }

    private fun loadLocal() {
        pinned = prefs.getStringSet("$userPrefix.pinned", emptySet()).orEmpty().toSet()
        archived = prefs.getStringSet("$userPrefix.archived", emptySet()).orEmpty().toSet()
        muted = prefs.getStringSet("$userPrefix.muted", emptySet()).orEmpty().toSet()
        folderList = (prefs.getString("$userPrefix.folders", "[]") ?: "[]").let(::JSONArray).objects()
            .map { json ->
                val ids = json.getJSONArray("chats").let { chats ->
                    (0 until chats.length()).map { chats.getString(it) }.toSet()
                }
                Folder(json.getString("id"), json.getString("name"), ids)
            }
        hiddenChats = JSONObject(prefs.getString("$userPrefix.cleared", "{}") ?: "{}")
        // The selection is reset because it may point at a folder of the previous account.
        folderId = null
    }

    fun togglePinned(id: String) { pinned = toggle("pinned", pinned, id) }
    fun toggleArchived(id: String) { archived = toggle("archived", archived, id) }
    fun toggleMuted(id: String) { muted = toggle("muted", muted, id) }

    private fun toggle(key: String, current: Set<String>, id: String): Set<String> {
        val updated = if (id in current) current - id else current + id
        prefs.edit().putStringSet("$userPrefix.$key", updated).apply()
        return updated
    }

    fun createFolder(name: String, initial: String? = null) {
        val clean = name.trim()
        // Names that are blank after trimming create no folder.
        if (clean.isEmpty()) return
        val id = UUID.randomUUID().toString()
        folderList = folderList + Folder(id, clean, setOfNotNull(initial))
        storeFolders()
    }

    fun toggleFolder(folder: Folder, chatId: String) {
        folderList = folderList.map { item ->
            if (item.id == folder.id) {
                item.copy(
                    chats = if (chatId in item.chats) item.chats - chatId else item.chats + chatId
                )
            } else {
                item
            }
        }
        storeFolders()
    }

    fun deleteFolder(id: String) {
        folderList = folderList.filterNot { it.id == id }
        // A deleted folder cannot stay selected.
        if (folderId == id) folderId = null
        storeFolders()
    }

    /**
     * Same id, name and chats fields that loadLocal parses back.
     */
    private fun storeFolders() {
        val array = JSONArray(folderList.map { folder ->
            json(
                "id" to folder.id,
                "name" to folder.name,
                "chats" to JSONArray(folder.chats.toList())
            )
        })
        prefs.edit().putString("$userPrefix.folders", array.toString()).apply()
    }

    internal fun storeFavoriteMedia(owner: String, uploads: List<Upload>): List<Media> {
        val persisted = mutableListOf<Media>()
        try {
            uploads.mapTo(persisted) { upload -> favoriteMedia.persist(owner, upload) }
            return persisted
        } catch (cause: Exception) {
            favoriteMedia.remove(owner, persisted)
            throw cause
        }
    }

    internal suspend fun replaceFavorites(next: List<Message>) {
        val encoded = JSONArray(next.map { message ->
            json(
                "id" to message.id,
                "author" to message.author,
                "text" to message.body,
                "time" to message.time,
                "edited" to message.edited,
                "attachments" to JSONArray(message.attachments.map(Media::json))
            )
        })
        val owner = account!!.id
        // The vault is written before localFavorites changes, so a failed write leaves the
        // in-memory list as it was.
        io { vault.write("favorites-$owner", encoded.toString()) }
        localFavorites = next
    }

}
