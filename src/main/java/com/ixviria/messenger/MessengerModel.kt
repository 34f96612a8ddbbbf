/*
 * Holds the Compose-observable state of the messenger and drives it from user actions: session
 * restore and sign-in, chat list refresh, message loading and read marking, favourites, folders
 * and per-chat settings. Most public entry points go through action, which refuses to start while
 * busy and launches the work on the shared scope. Blocking backend and storage work goes through
 * io, which runs it one block at a time under a single mutex on the IO dispatcher. The revision
 * counter, bumped on sign-out, lets refreshes and loads already in flight drop stale results.
 * Per-account settings live in shared preferences under userPrefix keys, favourites and call
 * history go to the vault, and demo mode swaps the backend for Demo data.
 */
package com.ixviria.messenger

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * When demo is true the model starts signed in as Demo.me with Demo chats and never calls restore;
 * otherwise it starts in the restoring state until the first restore attempt ends.
 */
class MessengerModel(private val context: Context, private val scope: CoroutineScope, val demo: Boolean) {
    val passcode = LocalPasscode(context)
    /**
     * Holds appearance, scamGuard and haptics for the whole app, plus per-account keys built from
     * userPrefix: pinned, archived, muted, folders, cleared, hiddenMessages, and expiry and pins
     * for each chat.
     */
    internal val prefs = context.getSharedPreferences("messenger", Context.MODE_PRIVATE)
    private val vault = Vault(context)
    internal val favoriteMedia = FavoriteMedia(context)
    internal val api = MessengerApi(context)
    /**
     * Serialises every io block; a kotlinx Mutex is not reentrant, so an io block must not itself
     * call io.
     */
    private val mutex = Mutex()
    companion object {
        const val ARCHIVE = "archive"
        const val FAVORITES = "favorites"
        const val UNREAD = "unread"
    }
    /**
     * Calls receives callbacks to schedule a debounced refresh, to record calls into callHistory
     * and to post notices.
     */
    val calls = Calls(context, scope, ::queueRealtimeRefresh, ::rememberCall) { notice = it }
    var callHistory by mutableStateOf(emptyList<CallRecord>()); private set
    /**
     * Demo never restores, so it starts false there.
     */
    var restoring by mutableStateOf(!demo); private set
    var canRetryRestore by mutableStateOf(false); private set
    var account by mutableStateOf(if (demo) Demo.me else null); private set
    /**
     * Mirrors api.canEncrypt after sign-in or a key backup restore; demo treats it as true.
     */
    var readyKey by mutableStateOf(demo); private set
    /**
     * Set by action before its block launches; while true, further actions, retryRestore,
     * closeEmailChallenge and tick all return early.
     */
    var busy by mutableStateOf(false); internal set
    var notice by mutableStateOf<String?>(null)
    var emailChallenge by mutableStateOf<EmailChallenge?>(null); internal set
    var authError by mutableStateOf<String?>(null); internal set
    var chatLoadError by mutableStateOf<String?>(null); private set
    var chats by mutableStateOf(if (demo) Demo.chats else emptyList()); internal set
    var tab by mutableStateOf(Tab.Chats); private set
    var page by mutableStateOf<Page?>(null)
    var ticket by mutableStateOf<Ticket?>(null)
    var chat by mutableStateOf<Chat?>(null); private set
    var peerProfile by mutableStateOf<Chat?>(null)
    var messages by mutableStateOf(emptyList<Message>()); internal set
    var loadingMessages by mutableStateOf(false); private set
    /**
     * The stored enum name is parsed defensively: a missing or unknown name falls back to
     * Appearance.System instead of throwing.
     */
    var appearance by mutableStateOf(prefs.getString("appearance", null)?.let { value -> runCatching { Appearance.valueOf(value) }.getOrNull() } ?: Appearance.System); private set
    var scamGuard by mutableStateOf(prefs.getBoolean("scamGuard", true)); private set
    var haptics by mutableStateOf(prefs.getBoolean("haptics", true)); private set
    var showMessageSearch by mutableStateOf(false)
    var messageQuery by mutableStateOf("")
    /**
     * Seconds for the open chat, stored under userPrefix.expiry.<chatId>; 0 when nothing is
     * stored.
     */
    var expiry by mutableStateOf(0); internal set
    var pins by mutableStateOf(emptySet<String>()); private set
    var replying by mutableStateOf<Message?>(null)
    var editing by mutableStateOf<Message?>(null)
    var draft by mutableStateOf("")
    var folderId by mutableStateOf<String?>(null)
    var folderList by mutableStateOf(emptyList<Folder>()); private set
    var pinned by mutableStateOf(emptySet<String>()); private set
    var archived by mutableStateOf(emptySet<String>()); private set
    var muted by mutableStateOf(emptySet<String>()); private set
    /**
     * Maps a chat id to the time string at which the chat was hidden, loaded from the cleared key;
     * refreshChats and loadMessages compare message times against it.
     */
    internal var hiddenChats = JSONObject()
    /**
     * Unsent text per chat id, saved when leaving a chat and restored by selectChat; kept in
     * memory only.
     */
    private val drafts = mutableMapOf<String, String>()
    /**
     * Last loaded message list per chat id, used by selectChat for instant display and by
     * searchResults.
     */
    internal val history = mutableStateMapOf<String, List<Message>>()
    var searchQuery by mutableStateOf("")
    var jumpTarget by mutableStateOf<String?>(null)
    internal var localFavorites = emptyList<Message>()
    /**
     * Latest message time per chat seen locally; refreshChats uses it to zero unread counts before
     * the server reflects the read.
     */
    private val readThrough = mutableMapOf<String, Instant>()
    /**
     * Last message time per chat already reported through api.markRead, so the same time is not
     * sent twice.
     */
    private val readSent = mutableMapOf<String, String>()
    /**
     * Message id to the time purgeExpired last tried to delete it; entries older than two minutes
     * are pruned so deletion is retried.
     */
    private val expirationAttempts = mutableMapOf<String, Instant>()
    var blocked by mutableStateOf(emptyList<Person>()); private set
    /**
     * Set by visibility; gates the queued refresh, purging of expired messages, read marking and
     * calls.sync.
     */
    private var foreground = false
    private var refreshEvent: Job? = null
    /**
     * Incremented by signOut; loads capture it at start and discard their results if it has
     * changed.
     */
    private var revision = 0

    init {
        if (demo) {
            history.putAll(Demo.messages)
            loadLocal()
        } else restore()
    }

    /**
     * Bitmap cache keyed by media path, budgeted in bytes at an eighth of the maximum heap; for a
     * 512 MiB heap that is 64 MiB, and sizeOf charges each bitmap its byteCount.
     */
    private val thumbnails = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    // Keeps the 100 most recent calls, newest first, and persists them per account.
    internal fun rememberCall(call: ActiveCall) {
        val owner = account?.id
        val peer = call.chat.peer
        // Nothing is recorded without a signed-in account or for a chat that has no peer.
        if (owner == null || peer == null) return
        // The fifth field is true only for an incoming call still in the Incoming phase when
        // recorded; each record is stamped with the current time.
        val record =
            CallRecord(
                call.id,
                peer.id,
                peer.name,
                call.outgoing,
                !call.outgoing && call.phase == CallPhase.Incoming,
                Instant.now(),
            )
        // Prepending and then filtering out the same id means recording one call twice replaces
        // its older entry instead of duplicating it.
        callHistory = (listOf(record) + callHistory.filterNot { it.id == record.id }).take(100)
        if (!demo) {
            // The list is captured before launching so the write stores exactly this version even
            // if more calls arrive meanwhile.
            val snapshot = callHistory
            scope.launch {
                try {
                    io { vault.write("call-history-" + owner, CallRecord.encode(snapshot)) }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // The failure notice appears only if the same account is still signed in when
                    // the write fails.
                    if (account?.id == owner) notice = "Не удалось сохранить журнал звонков"
                }
            }
        }
    }

    internal fun queueRealtimeRefresh() {
        // At most one refresh is pending: calls arriving during the 250 ms delay fold into the job
        // already scheduled.
        if (refreshEvent?.isActive == true) return
        refreshEvent = scope.launch {
            delay(250L)
            // The refresh runs only if the app is still visible when the delay ends.
            if (foreground) tick()
        }
    }

    /**
     * Going to the background cancels a pending realtime refresh and disconnects calls; becoming
     * visible only sets the flag, leaving refresh to later ticks or queued events.
     */
    fun visibility(visible: Boolean) {
        foreground = visible
        if (!visible) {
            refreshEvent?.cancel()
            calls.disconnect()
        }
    }

    fun toggleScamGuard() {
        scamGuard = !scamGuard
        prefs.edit().putBoolean("scamGuard", scamGuard).apply()
    }

    // Key prefix for per-account local storage.
    internal val userPrefix: String
        get() = "account." + (account?.id ?: "none")

    // Built-in chat backed by the locally stored favourite messages.
    val favorites: Chat
        get() = Chat(
            id = "favorites",
            title = "Избранное",
            type = "favorites",
            preview = localFavorites.lastOrNull()?.body ?: "Заметки, фото и голосовые — только для вас"
        )

    // Runs the block on an IO thread while holding the mutex, so calls never overlap.
    internal suspend fun <T> io(block: () -> T): T = mutex.withLock {
        withContext(Dispatchers.IO) { block() }
    }

    /**
     * Resumes a stored session; a null user leaves the app signed out without error, while a
     * failure offers retry with the error text. restoring is cleared in every outcome,
     * cancellation included.
     */
    private fun restore() {
        scope.launch {
            try {
                val user = io { api.restore() }
                if (user != null) signedIn(user)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                canRetryRestore = true
                authError = errorText(e)
            } finally { restoring = false }
        }
    }

    fun retryRestore() {
        // Ignored unless a previous restore failed and nothing else is running; the flags are
        // reset before relaunching so the UI shows the loading state again.
        if (!canRetryRestore || restoring || busy) return
        canRetryRestore = false
        authError = null
        restoring = true
        restore()
    }

    /**
     * Order matters: account must be set before loadLocal, because userPrefix reads the account id
     * to pick the per-account preference keys. A failure to read favourites or call history yields
     * an empty list rather than aborting sign-in, and refreshChats then fetches the chat list.
     */
    internal suspend fun signedIn(user: Person) {
        canRetryRestore = false
        authError = null
        account = user
        readyKey = io { api.canEncrypt }
        loadLocal()
        localFavorites = runCatching { io { readFavorites(user.id) } }.getOrDefault(emptyList())
        callHistory = try {
            io { CallRecord.decode(vault.read("call-history-${user.id}")) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
        refreshChats()
    }

    /**
     * A Session result signs in, a Failure shows its error, and any other result leaves state
     * unchanged.
     */
    fun signIn(email: String, password: String) = action(auth = true) {
        val result = io { api.signIn(email, password) }
        if (result is AuthResult.Session) signedIn(result.user)
        else if (result is AuthResult.Failure) authError = errorText(result.error)
    }

    fun signUp(name: String, nick: String, email: String, password: String) = action(auth = true) {
        val result = io { api.signUp(name, nick, email, password) }
        if (result is AuthResult.Session) signedIn(result.user)
        else if (result is AuthResult.Failure) authError = errorText(result.error)
        // The server wants the email confirmed first: the code form opens.
        else if (result is AuthResult.Confirm) emailChallenge = EmailChallenge(email.trim(), false)
    }

    /**
     * Starts a password reset for [email]: requests a reset email from the
     * backend, then switches the pending challenge to a reset challenge for
     * the trimmed address. A non-email address is rejected up front.
     */
    fun resetPassword(email: String) = action(auth = true) {
        // Only the presence of '@' is checked, so "a@" passes; api.recover gets the untrimmed
        // address while the challenge stores the trimmed one.
        require(email.trim().contains('@')) { "Введите почту Acme ID" }
        io { api.recover(email) }
        emailChallenge = EmailChallenge(email.trim(), true)
    }

    /**
     * Requests a fresh confirmation email for [email] from the backend and
     * points the awaiting-verification challenge at the trimmed address.
     * A non-email address is rejected up front. Sets a success notice.
     */
    fun resendConfirmation(email: String) = action(auth = true) {
        require(email.trim().contains('@')) { "Введите почту Acme ID" }
        io { api.resend(email) }
        emailChallenge = EmailChallenge(email.trim(), false)
        notice = "Письмо запрошено"
    }

    /**
     * A recovery challenge finishes the reset with the code and new password, otherwise the code
     * confirms the email; either call returns the user, who is then signed in. With no pending
     * challenge the action does nothing.
     */
    fun verifyEmail(input: String, newPassword: String) {
        action(true) {
            val challenge = emailChallenge ?: return@action
            val user = io {
                if (challenge.recovery) {
                    api.finishRecovery(challenge.email, input, newPassword)
                } else {
                    api.confirmEmail(challenge.email, input)
                }
            }
            // Cleared only after the backend call returns, so a rejected code leaves the challenge
            // form open.
            emailChallenge = null
            signedIn(user)
        }
    }

    fun clearAuthError() {
        authError = null
    }

    fun closeEmailChallenge() {
        // Refused while busy so the challenge is not dropped under a running verify or resend.
        if (busy) return
        emailChallenge = null
        authError = null
    }

    /**
     * In delete mode the account is deleted and its vault entries and favourite media removed;
     * otherwise the session is logged out. If the backend call throws, the action stops before
     * local state is cleared, so the user stays signed in.
     */
    fun signOut(delete: Boolean = false) {
        action {
            val id = account?.id
            calls.disconnect()
            if (!demo) {
                io {
                    if (delete) {
                        api.deleteAccount()
                        if (id != null) {
                            vault.write("favorites-$id", null)
                            vault.write("call-history-$id", null)
                            favoriteMedia.clear(id)
                        }
                    } else {
                        api.logout()
                    }
                    Unit
                }
            }
            // Bumping revision makes any refresh or message load already in flight discard its
            // result instead of writing the previous account's data.
            revision++
            account = null
            callHistory = emptyList()
            readyKey = false
            chats = emptyList()
            chatLoadError = null
            messages = emptyList()
            localFavorites = emptyList()
            drafts.clear()
            history.clear()
            readThrough.clear()
            readSent.clear()
            expirationAttempts.clear()
            thumbnails.evictAll()
            chat = null
            peerProfile = null
            page = null
            tab = Tab.Chats
            // Temporary shared attachment copies in the cache directory are removed as well.
            context.cacheDir.resolve("shared").deleteRecursively()
        }
    }

    fun changePassword(old: String, next: String) {
        action {
            // requireOnline throws in demo mode, so the action reports its message and the backend
            // is never called.
            requireOnline()
            io {
                api.changePassword(old, next)
                Unit
            }
            notice = "\u041f\u0430\u0440\u043e\u043b\u044c \u0438\u0437\u043c\u0435\u043d\u0451\u043d"
        }
    }

    fun profile(name: String, nick: String) {
        action {
            requireOnline()
            account = io { api.updateProfile(name, nick) }
            notice = "\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d"
        }
    }

    fun changeAvatar(upload: Upload) {
        action {
            requireOnline()
            // prepareAvatar runs inside the io block, so the image work also happens off the main
            // thread under the mutex.
            account = io { api.updateAvatar(prepareAvatar(upload.bytes)) }
            notice = "\u0424\u043e\u0442\u043e \u043f\u0440\u043e\u0444\u0438\u043b\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e"
        }
    }

    /**
     * With restore false the keys are backed up under password and the action ends. With restore
     * true the returned account replaces the current one, encryption readiness is re-read, chats
     * are refreshed and an open chat is reloaded without marking read; the notice differs when
     * readyKey is still false afterwards.
     */
    fun keyBackup(password: String, restore: Boolean) {
        action {
            requireOnline()
            if (!restore) {
                io {
                    api.saveBackup(password)
                    Unit
                }
                notice = "\u0420\u0435\u0437\u0435\u0440\u0432\u043d\u0430\u044f \u043a\u043e\u043f\u0438\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430"
                return@action
            }
            account = io { api.restoreBackup(password) }
            readyKey = io { api.canEncrypt }
            refreshChats()
            if (chat != null) {
                loadMessages(false)
            }
            notice = if (readyKey) {
                "\u041a\u043b\u044e\u0447\u0438 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b"
            } else {
                "\u0421\u0442\u0430\u0440\u044b\u0435 \u043a\u043b\u044e\u0447\u0438 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b. \u041d\u0443\u0436\u043d\u0430 \u043a\u043e\u043f\u0438\u044f \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0433\u043e \u043a\u043b\u044e\u0447\u0430."
            }
        }
    }

    /**
     * Switching tabs closes the open chat, saving its draft, and drops any page or peer profile.
     */
    fun select(tab: Tab) {
        closeChat()
        page = null
        peerProfile = null
        this.tab = tab
    }

    fun changeAppearance(value: Appearance) {
        appearance = value
        prefs.edit().putString("appearance", value.name).apply()
    }

    fun toggleHaptics() { haptics = !haptics; prefs.edit().putBoolean("haptics", haptics).apply() }
    /**
     * The outgoing chat's draft is saved and the new chat's draft restored. Messages appear at
     * once from localFavorites, Demo data or the history cache, and per-chat expiry and pins come
     * from prefs. For a real chat loadingMessages is set and loadMessages runs with read marking
     * and error notices; favourites load nothing, and demo only zeroes the chat's unread count
     * locally.
     */
    fun selectChat(value: Chat, search: Boolean = false, jumpTo: String? = null) {
        jumpTarget = jumpTo; page = null; peerProfile = null
        chat?.let { drafts[it.id] = draft }; chat = value; draft = drafts[value.id].orEmpty()
        messages = when {
            value.id == "favorites" -> localFavorites
            demo -> Demo.messages[value.id].orEmpty()
            else -> history[value.id].orEmpty()
        }
        expiry = prefs.getInt("${userPrefix}.expiry.${value.id}", 0); pins = prefs.getStringSet("${userPrefix}.pins.${value.id}", emptySet()).orEmpty().toSet()
        messageQuery = ""; showMessageSearch = search; replying = null; editing = null
        loadingMessages = value.id != "favorites" && !demo
        if (demo) chats = chats.map { if (it.id == value.id) it.copy(unread = 0) else it }
        else if (value.id != "favorites") scope.launch { loadMessages(true, true) }
    }

    /**
     * history keeps the cached messages, so the next selectChat of this chat can show them
     * immediately.
     */
    fun closeChat() { chat?.let { drafts[it.id] = draft }; chat = null; messages = emptyList(); showMessageSearch = false; messageQuery = ""; loadingMessages = false }
    fun showProfile(value: Chat) {
        if (value.peer == null) return
        peerProfile = value
    }

    /**
     * Skipped in demo, when signed out or while an action is busy; the open chat is reloaded and
     * marked read only when no peer profile covers it.
     */
    suspend fun tick() {
        if (demo || account == null || busy) return
        refreshChats()
        if (chat != null && peerProfile == null) loadMessages(true)
    }
    /**
     * Captures revision and user id at the start; the io block returns an empty list if the api
     * now belongs to another user. After the list is built, call access for the listed chats is
     * fetched and handed to calls.sync only if the result is still current and the app is in the
     * foreground.
     */
    suspend fun refreshChats(showError: Boolean = false) {
        if (demo || account == null) return
        val startRevision = revision
        val userId = account?.id ?: return
        try {
            val loaded = io { if (api.userId == userId) api.chats() else emptyList() }
            // A newer refresh or account switch makes this result stale.
            if (startRevision != revision) return
            chatLoadError = null
            // Chats hidden after their last message are left out; chats read through their last message show no unread count.
            chats = loaded.mapNotNull { entry ->
                val last = entry.time?.let(::date)
                val hiddenAt = hiddenChats.string(entry.id)?.let(::date)
                // Example: hidden at 10:00 with a last message at 09:55 drops the chat; a new
                // message at 10:05 brings it back.
                if (hiddenAt != null && (last == null || last <= hiddenAt)) return@mapNotNull null
                // Example: readThrough 12:00 and a server last time of 12:00 with unread 3 shows
                // 0; a 12:01 message keeps the server count.
                readThrough[entry.id]?.let { read -> if (last != null && last <= read) entry.copy(unread = 0) else entry } ?: entry
            }
            // If the open chat is missing from the new list, the old object is kept rather than
            // closing the chat.
            chat = chat?.let { chats.firstOrNull { row -> row.id == it.id } ?: it }
            val current = chats
            val sessions = io { if (api.userId == userId) api.callAccess(current) else null }
            if (sessions != null && startRevision == revision && foreground) calls.sync(sessions)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Errors from a stale refresh are ignored; a notice is shown only when the caller
            // asked for it.
            if (startRevision == revision) {
                chatLoadError = errorText(error)
                if (showError) notice = chatLoadError
            }
        }
    }

    /**
     * Loads the open chat's messages and discards them if the revision or the open chat changed
     * during the request. When a hidden time exists, messages at or before it are removed, and so
     * are messages whose time cannot be parsed.
     */
    internal suspend fun loadMessages(markRead: Boolean, showError: Boolean = false) {
        val chat = chat ?: return
        if (chat.id == "favorites" || demo) return
        val revision = revision
        try {
            val list = io { api.messages(chat) }
            if (revision != this.revision || this.chat?.id != chat.id) return
            // Messages up to the time the chat was hidden stay out of view.
            val hiddenAt = hiddenChats.string(chat.id)?.let { date(it) }
            messages = if (hiddenAt != null) {
                list.filter { message -> date(message.time)?.let { it > hiddenAt } == true }
            } else {
                list
            }
            // The cache stores the filtered list, so searches and reopening see the same view.
            history[chat.id] = messages
            if (foreground) {
                // purgeExpired receives the unfiltered list, so the account's expired messages
                // from before the hidden time are deleted too.
                purgeExpired(chat, list)
            }
            if (markRead && foreground && peerProfile == null && revision == this.revision && this.chat?.id == chat.id) {
                // An empty list or an unparsable last time ends read marking here; the return
                // leaves the try, and finally still clears loadingMessages.
                val last = list.lastOrNull() ?: return
                val lastTime = date(last.time) ?: return
                // maxOf keeps the read point from moving backwards: a stored 12:05 with a last
                // message at 12:00 stays 12:05.
                readThrough[chat.id] = maxOf(readThrough[chat.id] ?: lastTime, lastTime)
                chats = chats.map {
                    val time = it.time?.let { value -> date(value) }
                    // Only the open chat's row is zeroed, and only if its list time is not newer
                    // than the last loaded message, so a message that arrived after the load keeps
                    // its unread count.
                    if (it.id == chat.id && (time == null || time <= lastTime)) it.copy(unread = 0) else it
                }
                // readSent is updated only after markRead succeeds and the revision is unchanged,
                // so a failed report is sent again on the next load.
                if (readSent[chat.id] != last.time) {
                    io { api.markRead(chat, last.time) }
                    if (revision == this.revision) {
                        readSent[chat.id] = last.time
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors stay silent unless showError is set, as it is for the first load from
            // selectChat.
            if (showError) {
                notice = errorText(e)
            }
        } finally {
            // Only a load that still matches the open chat clears the spinner, so a slow load for
            // a previous chat cannot hide the new chat's loading state.
            if (revision == this.revision && this.chat?.id == chat.id) {
                loadingMessages = false
            }
        }
    }

    // Deletes at most 12 of the account's own expired messages, skipping those tried in the last two minutes.
    private suspend fun purgeExpired(selected: Chat, items: List<Message>) {
        val id = account?.id ?: return
        val now = Instant.now()
        // Pruning first lets a message tried over 120 seconds ago be tried again: an attempt at
        // 10:00:00 is pruned at 10:02:01.
        expirationAttempts.entries.removeAll { it.value.isBefore(now.minusSeconds(120)) }
        val expired = items.filter {
            it.author == id && MessageFormat.expired(it, now) && !expirationAttempts.containsKey(it.id)
        }.take(12)
        if (expired.isEmpty()) return
        for (message in expired) {
            // Attempts are recorded before the deletes run, so even failed deletes wait out the
            // window.
            expirationAttempts[message.id] = now
        }
        io {
            // Deletion is skipped if the api now belongs to another user; each delete's failure is
            // swallowed separately so one failure does not stop the rest.
            if (api.userId == id) {
                for (message in expired) {
                    runCatching { api.delete(selected, message) }
                }
            }
        }
    }

    /**
     * editing and replying are captured before the action launches so later UI changes cannot
     * alter this send; without an open chat nothing happens.
     */
    fun send(uploads: List<Upload> = emptyList(), text: String = draft, sent: () -> Unit = {}) {
        val chat = chat ?: return
        val editing = editing
        val replying = replying
        // The member's six-argument form is MessengerModelSend.kt's extension.
        action { send(text, uploads, editing, replying, chat, sent) }
    }

    fun changeExpiry(seconds: Int) {
        val chat = chat ?: return
        expiry = seconds
        prefs.edit().putInt("$userPrefix.expiry.${chat.id}", seconds).apply()
    }

    fun updateNote(text: String) {
        // The version is one more than the notes already in messages, so two existing notes give
        // version 3; the JSON follows a [note] prefix and goes out through send as an ordinary
        // message.
        val version = messages.count { MessageFormat.note(it.body) != null } + 1
        send(text = "[note]" + json("v" to version, "text" to text.trim()))
    }

    fun togglePin(message: Message) {
        val chat = chat ?: return
        val key = "$userPrefix.pins.${chat.id}"
        pins = if (pins.contains(message.id)) pins - message.id else pins + message.id
        prefs.edit().putStringSet(key, pins).apply()
    }

    /**
     * In favourites the message and its stored media are deleted locally; with everyone it is
     * deleted on the server and the chat reloaded; otherwise its id joins a per-account hidden set
     * kept in prefs on this device.
     */
    fun remove(message: Message, everyone: Boolean) {
        action {
            val target = chat ?: return@action
            if (target.id == "favorites") {
                val updated = localFavorites.filterNot { it.id == message.id }
                replaceFavorites(updated)
                // Favourites exist only for a signed-in account, so the owner id is taken as
                // present.
                val owner = account!!.id
                io { favoriteMedia.remove(owner, message.attachments) }
                messages = localFavorites
            } else if (everyone) {
                requireOnline()
                io { api.delete(target, message) }
                loadMessages(true)
            } else {
                val key = "$userPrefix.hiddenMessages"
                val hidden = prefs.getStringSet(key, emptySet()).orEmpty()
                prefs.edit().putStringSet(key, hidden + message.id).apply()
                messages = messages.filterNot { it.id == message.id }
            }
        }
    }

    /**
     * Drops messages whose ids are in the hidden set or that are expired at now; the query filter
     * applies only while message search is open and non-blank, matching the body or attachment
     * names case-insensitively.
     */
    fun displayedMessages(now: Instant = Instant.now()): List<Message> {
        val key = "$userPrefix.hiddenMessages"
        val hidden = prefs.getStringSet(key, emptySet()).orEmpty()
        return messages.filter { message ->
            if (message.id in hidden || MessageFormat.expired(message, now)) return@filter false
            if (!showMessageSearch || messageQuery.isBlank()) return@filter true
            message.body.contains(messageQuery, true) || message.attachments.any {
                it.name?.contains(messageQuery, true) == true
            }
        }
    }

    fun react(message: Message, emoji: String) = action {
        val target = chat ?: return@action
        requireOnline()
        io { api.react(target, message, emoji) }
        // The reload refreshes the chat so the new reaction shows and the chat is marked read.
        loadMessages(true)
    }

    fun forward(message: Message, target: Chat) = action { forwardMessage(target, message) }

    fun deleteChat(value: Chat, everyone: Boolean) = action { deleteChatAction(value, everyone) }

    /**
     * Reads the per-account chat organisation from prefs, so it must run after account is set.
     * Folders are a JSON array of objects with id, name and chats, the same shape storeFolders
     * writes. folderId is reset so no folder stays selected across accounts.
     */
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
        folderId = null
    }

    fun togglePinned(id: String) { pinned = toggle("pinned", pinned, id) }
    fun toggleArchived(id: String) { archived = toggle("archived", archived, id) }
    fun toggleMuted(id: String) { muted = toggle("muted", muted, id) }

    /**
     * Adds the id if absent or removes it if present, persists the result under userPrefix.key and
     * returns it for the caller to assign.
     */
    private fun toggle(key: String, current: Set<String>, id: String): Set<String> {
        val updated = if (id in current) current - id else current + id
        prefs.edit().putStringSet("$userPrefix.$key", updated).apply()
        return updated
    }

    /**
     * Blank names are ignored; each folder gets a random UUID, and initial, when given, becomes
     * its only chat.
     */
    fun createFolder(name: String, initial: String? = null) {
        val clean = name.trim()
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
        // A deleted folder that was selected is also deselected.
        if (folderId == id) folderId = null
        storeFolders()
    }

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

    /**
     * Persists each upload in order; if one fails, the ones already stored in this call are
     * removed before rethrowing, so a failed save leaves none of this batch behind.
     */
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

    /**
     * Writes the full list to the vault first and only then replaces localFavorites, so a failed
     * write leaves memory matching storage. Field names match readFavorites, with the body stored
     * as text.
     */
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
        io { vault.write("favorites-$owner", encoded.toString()) }
        localFavorites = next
    }

    /**
     * A missing vault entry reads as an empty array; attachments and edited are optional in each
     * item.
     */
    private fun readFavorites(id: String): List<Message> =
        JSONArray(vault.read("favorites-$id") ?: "[]").objects().map { item ->
            Message(
                id = item.getString("id"),
                author = item.getString("author"),
                body = item.getString("text"),
                time = item.getString("time"),
                attachments = item.optJSONArray("attachments")?.objects()?.map(Media::read).orEmpty(),
                edited = item.optBoolean("edited"),
            )
        }

    /**
     * Favourites come first, then each chat's cached history, so only messages already loaded are
     * searched. Encrypted, hidden and expired messages are skipped, and the matched text is the
     * second part of MessageFormat.split. Results are sorted by the comparator and capped at 150.
     */
    fun searchResults(
        query: String,
        filter: SearchKind,
        onlyChat: String?,
    ): List<Pair<Chat, Message>> {
        // The trimmed query needs at least two characters, so " a " returns nothing.
        if (query.trim().length < 2) return emptyList()
        val hiddenMessages = prefs.getStringSet("${userPrefix}.hiddenMessages", emptySet()).orEmpty()
        val now = Instant.now()
        return buildList {
            for (chat in listOf(favorites) + chats) {
                if (onlyChat != null && chat.id != onlyChat) continue
                val source = if (chat.id == "favorites") {
                    localFavorites
                } else {
                    history[chat.id].orEmpty()
                }
                for (message in source) {
                    if (message.encrypted || message.id in hiddenMessages || MessageFormat.expired(message, now)) {
                        continue
                    }
                    if (!filter.matches(message)) continue
                    val text = MessageFormat.split(message.body).second
                    if (text.contains(query.trim(), true) ||
                        message.attachments.any { it.name?.contains(query.trim(), true) == true }
                    ) {
                        add(chat to message)
                    }
                }
            }
        }
            .sortedWith(SearchResultsDescendingComparator())
            .take(150)
    }

    /**
     * Demo mode filters Demo peers by name or username instead of calling the backend.
     */
    suspend fun searchPeople(query: String): List<Person> = if (demo) {
        Demo.chats.mapNotNull(Chat::peer).filter {
            it.name.contains(query, true) || it.username.contains(query, true)
        }
    } else {
        io { api.searchPeople(query) }
    }

    /**
     * An existing chat with that peer is opened directly; otherwise a new chat is started on the
     * server, opened, and the list refreshed.
     */
    fun start(person: Person) = action {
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
        // After creation the list is refreshed, the chat opened, and any invite passed to share.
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
        if (!demo) {
            blocked = io { api.blocked() }
        }
    }

    fun block(person: Person, undo: Boolean = false) = action {
        requireOnline()
        // The blocked list is fetched again afterwards so it reflects the server.
        io { if (undo) api.unblock(person) else api.block(person) }
        blocked = io { api.blocked() }
        notice = if (undo) "Пользователь разблокирован" else "Пользователь заблокирован"
    }

    /** Отправляет жалобу и обновляет список заблокированных. */
    fun report(value: Chat, reason: String) = action { requireOnline(); io { api.report(value, reason) }; blocked = io { api.blocked() }; notice = "Жалоба отправлена" }
    /** Возвращает тикеты пользователя. */
    suspend fun supportTickets(): List<Ticket> { if (demo) return emptyList(); return (io { api.rpc("support_mine") } as JSONArray).objects().map { Ticket(it.getString("token"), it.getString("subject"), it.optInt("unread")) } }
    /** Открывает тикет или добавляет сообщение, если передан reply. */
    suspend fun supportThread(ticket: Ticket, reply: String? = null): List<TicketMessage> { if (demo) return emptyList(); val p = json("p_token" to ticket.token); if (reply != null) p.put("p_body", reply.trim()); return (io { api.rpc(if (reply == null) "support_get" else "support_send", p) } as JSONObject).getJSONArray("messages").objects().map { TicketMessage(it.optBoolean("from_admin"), it.getString("body")) } }
    /**
     * Bodies under five characters after trimming are rejected. The photo is compressed off the
     * main thread before the ticket is created and attached only afterwards; a failed attachment
     * just passes false to sent, since the ticket already exists.
     */
    fun feedback(topic: String, body: String, photo: Upload?, sent: (Ticket, Boolean) -> Unit) = action { requireOnline(); if (body.trim().length < 5) throw IllegalArgumentException("Напишите сообщение"); val bytes = photo?.let { withContext(Dispatchers.IO) { compressUploadJpeg(it) } }; val ticket = io { val r = api.rpc("support_create", json("p_topic" to topic, "p_subject" to "Vova Messenger", "p_body" to body.trim())) as JSONObject; Ticket(r.getString("token"), "Vova Messenger", 0) }; var ok = true; try { if (bytes != null) io { api.attachSupportPhoto(ticket.token, bytes) } } catch (e: CancellationException) { throw e } catch (e: Exception) { ok = false }; sent(ticket, ok) }
    /** Возвращает баланс кредитов. */
    suspend fun credits(): CreditBalance = if (demo) CreditBalance("PLUS", 1740, 0, 3000, null) else io { api.creditBalance() }
    fun signOutOtherSessions() = action { requireOnline(); io { api.signOutOthers() }; notice = "Другие сеансы завершены" }
    suspend fun factorStatus(): String = if (demo) "Выключена" else if (io { api.hasVerifiedFactor() }) "Включена" else "Выключена"
    suspend fun plans(): List<String> = if (demo) listOf("PLUS", "PRO", "ULTRA") else io { api.plans() }

    /**
     * Fetches the chat's messages, reverses the api order, drops expired ones and collects their
     * attachments, keeping the first one seen for each path.
     */
    suspend fun profileMedia(value: Chat): List<Media> = if (demo) {
        emptyList()
    } else {
        io { api.messages(value) }.asReversed()
            .filterNot { MessageFormat.expired(it, Instant.now()) }
            .flatMap { message -> message.attachments }
            .distinctBy { attachment -> attachment.path }
    }

    /**
     * Only verified accounts outside demo mode fetch reports; everyone else gets an empty list.
     */
    suspend fun pendingReports(): List<AdminReport> =
        if (account?.verified == true && !demo) io { api.pendingReports() } else emptyList()

    suspend fun resolveReport(id: String, approved: Boolean) {
        requireOnline()
        // require throws for accounts that are not verified, before any backend call.
        require(account?.verified == true)
        io { api.resolveReport(id, approved) }
    }

    suspend fun dismissReport(report: AdminReport) = resolveReport(report.id, false)

    /**
     * Recipients are limited to private chats with a peer in the current list. When coordinates
     * are requested, the location must resolve or the action fails. The message joins the header,
     * the trimmed text or a default line, and the location.
     */
    fun sendSos(recipients: Set<String>, text: String, coordinates: Boolean) = action {
        requireOnline()
        val sender = account?.id ?: error("Войдите в Vova ID")
        val targets = chats.filter { chat -> chat.id in recipients && chat.type == "private" && chat.peer != null }
        if (targets.isEmpty()) throw IllegalArgumentException("Выберите доверенный контакт")
        val location = if (coordinates) currentLocationLink(context) else null
        if (coordinates && location == null) {
            throw IllegalArgumentException("Не удалось получить координаты. Проверьте геолокацию или отключите её для SOS.")
        }
        val report = listOfNotNull(
            "🚨 SOS",
            text.trim().ifBlank { "Мне нужна помощь." },
            location
        ).joinToString("\n")
        // The io block also requires that the api still belongs to the sender. Each target is sent
        // separately and counted on success; with three targets and two sent, the notice reports
        // two of three.
        val delivered = io {
            require(api.userId == sender)
            targets.count { runCatching { api.send(it, report) }.isSuccess }
        }
        notice = when {
            delivered == 0 -> "SOS не отправлен. Проверьте соединение и ключи шифрования."
            delivered == targets.size -> "SOS отправлен. Получателей: $delivered."
            else -> "SOS отправлен $delivered из ${targets.size} получателей."
        }
        if (delivered > 0) refreshChats()
    }

    fun clearAttachmentCache() = action {
        io { context.cacheDir.resolve("shared").deleteRecursively() }
        notice = "Временные вложения удалены"
    }

    /**
     * Paths starting with local/ are favourite files kept on the device; all others are
     * downloaded.
     */
    internal fun readMedia(owner: String, media: Media): ByteArray =
        if (media.path.startsWith("local/")) {
            favoriteMedia.read(owner, media)
        } else {
            api.download(media)
        }

    fun openAttachment(media: Media, display: (ByteArray) -> Unit) = action {
        val owner = account?.id ?: return@action
        display(io { readMedia(owner, media) })
    }

    /**
     * The cache is checked before and again inside io, so a thumbnail decoded by an earlier call
     * waiting on the mutex is reused. Only a successful decodeBounded result with 440 is cached; a
     * null result returns null and is tried again next time.
     */
    suspend fun thumbnail(media: Media): Bitmap? {
        val owner = account?.id ?: return null
        thumbnails.get(media.path)?.let { return it }
        return io {
            thumbnails.get(media.path) ?: decodeBounded(readMedia(owner, media), 440)?.also { bitmap ->
                thumbnails.put(media.path, bitmap)
            }
        }
    }

    /**
     * Throws IllegalArgumentException in demo mode, which action reports as a message.
     */
    internal fun requireOnline() = require(!demo) { "Действие доступно после входа в Vova ID" }

    // Runs the block on the model scope unless another action is still in progress.
    private fun action(auth: Boolean = false, block: suspend () -> Unit) {
        // busy is checked and set on the calling thread before the coroutine launches, so a second
        // tap before the work starts is already refused.
        if (busy) return
        busy = true
        if (auth) authError = null
        // runAction rethrows cancellation, shows any other failure as text and clears busy.
        scope.launch { runAction(block, auth) }
    }

}
