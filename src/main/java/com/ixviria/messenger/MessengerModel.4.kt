package com.ixviria.messenger

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class MessengerModel(
    internal val api: MessengerApi,
    private val demo: Boolean,
    internal val prefs: SharedPreferences,
    private val scope: CoroutineScope
) {
    private val drafts = mutableMapOf<String,String>()
    internal val history: SnapshotStateMap<String, List<Message>> = mutableStateMapOf()
    private val calls = Calls(api, demo = demo, signedIn = { account != null })
    private var hiddenChats = JSONObject()
    private val readThrough = mutableMapOf<String,Instant>()
    internal var localFavorites: List<Message> = emptyList()
    private var revision = 0
    private var foreground = false

    fun toggleHaptics() { haptics = !haptics; prefs.edit().putBoolean("haptics", haptics).apply() }
    fun selectChat(value: Chat, search: Boolean = false, jumpTo: String? = null) {
        jumpTarget = jumpTo; page = null; peerProfile = null
        // The outgoing chat's draft is saved before switching so each chat restores its own draft.
        chat?.let { drafts[it.id] = draft }; chat = value; draft = drafts[value.id].orEmpty()
        messages = when {
            value.id == "favorites" -> localFavorites
            demo -> Demo.messages[value.id].orEmpty()
            else -> history[value.id].orEmpty()
        }
        expiry = prefs.getInt("${userPrefix}.expiry.${value.id}", 0); pins = prefs.getStringSet("${userPrefix}.pins.${value.id}", emptySet()).orEmpty().toSet()
        messageQuery = ""; showMessageSearch = search; replying = null; editing = null
        // Favorites and demo chats load nothing, so they show no loading state.
        loadingMessages = value.id != "favorites" && !demo
        if (demo) chats = chats.map { if (it.id == value.id) it.copy(unread = 0) else it }
        else if (value.id != "favorites") scope.launch { loadMessages(true, true) }
    }

    fun closeChat() { chat?.let { drafts[it.id] = draft }; chat = null; messages = emptyList(); showMessageSearch = false; messageQuery = ""; loadingMessages = false }
    fun showProfile(value: Chat) {
        if (value.peer == null) return
        peerProfile = value
    }

    suspend fun tick() {
        if (demo || account == null || busy) return
        refreshChats()
        // Messages are not reloaded while a peer profile is open.
        if (chat != null && peerProfile == null) loadMessages(true)
    }
    suspend fun refreshChats(showError: Boolean = false) {
        if (demo || account == null) return
        val startRevision = revision
        val userId = account?.id ?: return
        try {
            // If the API client now serves another user, the result is dropped as empty rather
            // than shown under this account.
            val loaded = io { if (api.userId == userId) api.chats() else emptyList() }
            // A newer refresh or account switch makes this result stale.
            if (startRevision != revision) return
            chatLoadError = null
            // Chats hidden after their last message are left out; chats read through their last message show no unread count.
            chats = loaded.mapNotNull { entry ->
                val last = entry.time?.let(::date)
                val hiddenAt = string(hiddenChats, entry.id)?.let(::date)
                if (hiddenAt != null && (last == null || last <= hiddenAt)) return@mapNotNull null
                readThrough[entry.id]?.let { read -> if (last != null && last <= read) entry.copy(unread = 0) else entry } ?: entry
            }
            // The open chat takes the refreshed row; if that chat is no longer listed, the old
            // value is kept.
            chat = chat?.let { chats.firstOrNull { row -> row.id == it.id } ?: it }
            val current = chats
            val sessions = io { if (api.userId == userId) api.callAccess(current) else null }
            // Calls are synced only while the app is in the foreground and no newer refresh has
            // started during the await.
            if (sessions != null && startRevision == revision && foreground) calls.sync(sessions)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Only the newest refresh may report an error, so a stale failure never overwrites the
            // current state.
            if (startRevision == revision) {
                chatLoadError = errorText(error)
                if (showError) notice = chatLoadError
            }
        }
    }

}
