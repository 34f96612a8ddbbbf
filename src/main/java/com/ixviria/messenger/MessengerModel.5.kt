package com.ixviria.messenger

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import java.util.concurrent.CancellationException
import org.json.JSONObject

class MessengerModel(
    internal val prefs: SharedPreferences,
    internal val api: MessengerApi,
    private val demo: Boolean
) {
    companion object

    private var foreground = false
    private var revision = 0
    private var hiddenChats = JSONObject()
    internal val history: SnapshotStateMap<String, List<Message>> = mutableStateMapOf()
    private val readThrough = mutableMapOf<String, Instant>()
    private val readSent = mutableMapOf<String, String>()
    private val expirationAttempts = mutableMapOf<String, Instant>()

    private suspend fun loadMessages(markRead: Boolean, showError: Boolean = false) {
        val chat = chat ?: return
        if (chat.id == "favorites" || demo) return
        // Snapshot of the revision; a result is applied only if no other load or chat switch
        // bumped it during the network call.
        val revision = revision
        try {
            val list = io { api.messages(chat) }
            if (revision != this.revision || this.chat?.id != chat.id) return
            // Messages up to the time the chat was hidden stay out of view.
            val hiddenAt = string(hiddenChats, chat.id)?.let { date(it) }
            messages = if (hiddenAt != null) {
                // While hidden, messages with an unparseable time are dropped too.
                list.filter { message -> date(message.time)?.let { it > hiddenAt } == true }
            } else {
                list
            }
            history[chat.id] = messages
            if (foreground) {
                purgeExpired(chat, list)
            }
            // Rechecked because purgeExpired suspends, and the chat or revision may have changed
            // meanwhile.
            if (markRead && foreground && peerProfile == null && revision == this.revision && this.chat?.id == chat.id) {
                val last = list.lastOrNull() ?: return
                val lastTime = date(last.time) ?: return
                // maxOf keeps the read point from moving backwards.
                readThrough[chat.id] = maxOf(readThrough[chat.id] ?: lastTime, lastTime)
                chats = chats.map {
                    val time = it.time?.let { value -> date(value) }
                    // Unread is cleared only when the chat's latest time is not newer than the
                    // last loaded message.
                    if (it.id == chat.id && (time == null || time <= lastTime)) it.copy(unread = 0) else it
                }
                // Sends markRead once per last message time; the time is recorded only if no
                // reload started meanwhile.
                if (readSent[chat.id] != last.time) {
                    io { api.markRead(chat, last.time) }
                    if (revision == this.revision) {
                        readSent[chat.id] = last.time
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of showing an error notice.
            throw e
        } catch (e: Exception) {
            if (showError) {
                setNotice(errorText(e))
            }
        } finally {
            // Only the load that still matches the current chat and revision clears the flag, so a
            // stale load cannot hide a newer one's spinner.
            if (revision == this.revision && this.chat?.id == chat.id) {
                loadingMessages = false
            }
        }
    }

    // Deletes at most 12 of the account's own expired messages, skipping those tried in the last two minutes.
    private suspend fun purgeExpired(selected: Chat, items: List<Message>) {
        val id = account?.id ?: return
        val now = Instant.now()
        expirationAttempts.entries.removeAll { it.value.isBefore(now.minusSeconds(120)) }
        val expired = items.filter {
            it.author == id && MessageFormat.expired(it, now) && !expirationAttempts.containsKey(it.id)
        }.take(12)
        if (expired.isEmpty()) return
        for (message in expired) {
            // Marked before deleting, so an overlapping load skips these messages.
            expirationAttempts[message.id] = now
        }
        io {
            // Skips deletes if the API is now signed in as another user.
            if (api.userId == id) {
                for (message in expired) {
                    // One failed delete doesn't stop the rest; it is retried once its two-minute
                    // mark expires.
                    runCatching { api.delete(selected, message) }
                }
            }
        }
    }

    fun send(uploads: List<Upload> = emptyList(), text: String = draft, sent: () -> Unit = {}) {
        val chat = chat ?: return
        val editing = editing
        val replying = replying
        action {
            if (editing != null) {
                io { api.edit(chat, editing, text) }
            } else {
                io { api.send(chat, text, uploads, replying) }
            }
            sent()
        }
    }

    fun changeExpiry(seconds: Int) {
        val chat = chat ?: return
        expiry = seconds
        prefs.edit().putInt("$userPrefix.expiry.${chat.id}", seconds).apply()
    }

    fun updateNote(text: String) {
        // For example, two existing notes give version 3.
        val version = messages.count { MessageFormat.note(it.body) != null } + 1
        send(text = "[note]" + json("v" to version, "text" to text.trim()))
    }

    fun togglePin(message: Message) {
        val chat = chat ?: return
        val key = "$userPrefix.pins.${chat.id}"
        pins = if (pins.contains(message.id)) pins - message.id else pins + message.id
        prefs.edit().putStringSet(key, pins).apply()
    }
}
