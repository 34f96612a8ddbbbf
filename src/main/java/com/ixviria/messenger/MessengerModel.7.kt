package com.ixviria.messenger

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import org.json.JSONArray

// This file shows part 7 of the MessengerModel class. It covers reading stored favorites,
// searching messages and people, starting chats, creating and joining groups, and blocking users.
// Members used here but declared in other parts:
//   fun setNotice(s: String)
//   val chats: List<Chat>
//   private fun setBlocked(list: List<Person>)
//   val userPrefix: String
//   val favorites: Chat
//   suspend fun <T> io(function: () -> T): T
//   fun selectChat(chat: Chat, z: Boolean = false, s: String? = null)
//   suspend fun refreshChats(z: Boolean = false)
//   fun requireOnline()
//   fun action(z: Boolean = false, function: suspend () -> Unit)
class MessengerModel(
    val demo: Boolean,
    private val prefs: SharedPreferences,
    private val vault: Vault,
    private val api: MessengerApi,
) {
    private val history: SnapshotStateMap<String, List<Message>> = mutableStateMapOf()
    private var localFavorites: List<Message> = emptyList()

    /**
     * A missing entry reads as an empty list; missing attachments give none and a missing "edited"
     * gives false.
     */
    private fun readFavorites(id: String): List<Message> =
        JSONArray(vault.read("favorites-$id") ?: "[]").objects().map { item ->
            Message(
                id = item.getString("id"),
                author = item.getString("author"),
                body = item.getString("text"),
                createdAt = item.getString("time"),
                attachments = item.optJSONArray("attachments")?.objects()?.map(Media::read).orEmpty(),
                edited = item.optBoolean("edited"),
            )
        }

    fun searchResults(
        query: String,
        filter: SearchKind,
        onlyChat: String?,
    ): List<Pair<Chat, Message>> {
        // A trimmed query under two characters, e.g. " a ", yields nothing.
        if (query.trim().length < 2) return emptyList()
        val hiddenMessages = prefs.getStringSet("${userPrefix}.hiddenMessages", emptySet()).orEmpty()
        val now = Instant.now()
        // Sorting and the 150 cap run after every chat is scanned, so the newest matches across
        // all chats are kept, not the first ones found.
        return buildList {
            for (chat in listOf(favorites) + chats) {
                if (onlyChat != null && chat.id != onlyChat) continue
                // Favorites are searched from the local copy, not from history.
                val source = if (chat.id == "favorites") {
                    localFavorites
                } else {
                    history[chat.id].orEmpty()
                }
                for (message in source) {
                    // All expiry checks use the one instant taken above.
                    if (message.encrypted || message.id in hiddenMessages || MessageFormat.expired(message, now)) {
                        continue
                    }
                    if (!filter.matches(message)) continue
                    // Only the second part of the split body is searched.
                    val text = MessageFormat.split(message.body).second
                    // Matching ignores case; attachments without a name never match.
                    if (text.contains(query.trim(), true) ||
                        message.attachments.any { it.name?.contains(query.trim(), true) == true }
                    ) {
                        add(chat to message)
                    }
                }
            }
        }
            .sortedByDescending { it.second.createdAt }
            .take(150)
    }

    /**
     * Unlike searchResults, the query is not trimmed here.
     */
    suspend fun searchPeople(query: String): List<Person> = if (demo) {
        Demo.chats.mapNotNull(Chat::peer).filter {
            it.name.contains(query, true) || it.username.contains(query, true)
        }
    } else {
        io { api.searchPeople(query) }
    }

    fun start(person: Person) = action {
        // An existing direct chat is reused and returns before requireOnline, so opening it needs
        // no connection.
        chats.firstOrNull { it.peer?.id == person.id }?.let {
            selectChat(it)
            return@action
        }
        requireOnline()
        selectChat(io { api.startChat(person) })
        refreshChats()
    }

    fun createGroup(
        name: String,
        type: String,
        public: Boolean,
        username: String,
        share: (String) -> Unit,
    ) = action {
        requireOnline()
        val (chat, invite) = io { api.createGroup(name, type, public, username) }
        refreshChats()
        selectChat(chat)
        invite?.let(share)
    }

    fun join(query: String) = action {
        requireOnline()
        val chat = io { api.join(query) }
        selectChat(chat)
        refreshChats()
    }

    fun fetchBlocking() = action {
        // In demo mode the blocked list is left as it is.
        if (!demo) {
            setBlocked(io { api.blocked() })
        }
    }

    fun block(person: Person, undo: Boolean = false) = action {
        requireOnline()
        io { if (undo) api.unblock(person) else api.block(person) }
        // The list is fetched again after the change rather than edited locally.
        setBlocked(io { api.blocked() })
        setNotice(if (undo) "Пользователь разблокирован" else "Пользователь заблокирован")
    }

}
