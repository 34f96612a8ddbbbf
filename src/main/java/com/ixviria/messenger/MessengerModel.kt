package com.ixviria.messenger

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class MessengerModel(private val context: Context, private val scope: CoroutineScope, val demo: Boolean) {
    val passcode = LocalPasscode(context)
    internal val prefs = context.getSharedPreferences("messenger", Context.MODE_PRIVATE)
    private val vault = Vault(context)
    internal val favoriteMedia = FavoriteMedia(context)
    internal val api = MessengerApi(context)
    private val mutex = Mutex()
    companion object {
        const val ARCHIVE = "archive"
        const val FAVORITES = "favorites"
        const val UNREAD = "unread"
    }
    val calls = Calls(context, scope, ::queueRealtimeRefresh, ::rememberCall) { notice = it }
    var callHistory by mutableStateOf(emptyList<CallRecord>()); private set
    /**
     * Starts true outside demo because init calls restore.
     */
    var restoring by mutableStateOf(!demo); private set
    var canRetryRestore by mutableStateOf(false); private set
    var account by mutableStateOf(if (demo) Demo.me else null); private set
    var readyKey by mutableStateOf(demo); private set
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
     * An unknown stored name falls back to System instead of throwing.
     */
    var appearance by mutableStateOf(prefs.getString("appearance", null)?.let { value -> runCatching { Appearance.valueOf(value) }.getOrNull() } ?: Appearance.System); private set
    var scamGuard by mutableStateOf(prefs.getBoolean("scamGuard", true)); private set
    var haptics by mutableStateOf(prefs.getBoolean("haptics", true)); private set
    var showMessageSearch by mutableStateOf(false)
    var messageQuery by mutableStateOf("")
    var expiry by mutableStateOf(0); internal set
    private var pins by mutableStateOf(emptySet<String>())
    private var replying by mutableStateOf<Message?>(null)
    private var editing by mutableStateOf<Message?>(null)
    private var draft by mutableStateOf(""); private set
    private var folderId by mutableStateOf<String?>(null); private set
    private var folderList by mutableStateOf(emptyList<WorkspaceFolder>())
    private var pinned by mutableStateOf(emptySet<String>())
    private var archived by mutableStateOf(emptySet<String>())
    private var muted by mutableStateOf(emptySet<String>())
    private var hiddenChats = JSONObject()
    private val drafts = mutableMapOf<String, String>()
    internal val history = mutableStateMapOf<String, List<Message>>()
    private var searchQuery by mutableStateOf("")
    private var jumpTarget by mutableStateOf<String?>(null)
    internal var localFavorites = emptyList<Message>()
    private val readThrough = mutableMapOf<String, Instant>()
    private val readSent = mutableMapOf<String, String>()
    private val expirationAttempts = mutableMapOf<String, Instant>()
    private var blocked by mutableStateOf(emptyList<Person>())
    private var foreground = false
    private var refreshEvent: Job? = null
    private var revision = 0

    init {
        if (demo) {
            history.putAll(Demo.messages)
            loadLocal()
        } else restore()
    }

    private val thumbnails = AndroidImageThumbnailer()

    // Keeps the 100 most recent calls, newest first, and persists them per account.
    internal fun rememberCall(call: ActiveCall) {
        val owner = account?.id
        val peer = call.chat.peer
        // Nothing is recorded without a signed-in account or a peer.
        if (owner == null || peer == null) return
        // The fifth argument is true only for an incoming call whose phase is still Incoming when
        // recorded.
        val record =
            CallRecord(
                call.id,
                peer.id,
                peer.name,
                call.outgoing,
                !call.outgoing && call.phase == CallPhase.Incoming,
                Instant.now(),
            )
        // Moves an existing record with the same id to the front instead of duplicating it, then
        // caps the list. With 100 entries and a new id, the oldest one is dropped.
        callHistory = (listOf(record) + callHistory.filterNot { it.id == record.id }).take(100)
        if (!demo) {
            // Captures the list as of this call, so the write stores it even if later calls
            // replace callHistory.
            val snapshot = callHistory
            scope.launch {
                try {
                    io { vault.write("call-history-" + owner, CallRecord.encode(snapshot)) }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // The notice is shown only if the same account is still signed in.
                    if (account?.id == owner) notice = "Не удалось сохранить журнал звонков"
                }
            }
        }
    }

    internal fun queueRealtimeRefresh() {
        // Coalesces requests. While a refresh is pending, further calls are dropped, so at most
        // one tick runs per 250 ms window.
        if (refreshEvent?.isActive == true) return
        refreshEvent = scope.launch {
            delay(250L)
            // Checks foreground again when the delay ends, since the app may have been hidden
            // meanwhile.
            if (foreground) tick()
        }
    }

    fun visibility(visible: Boolean) {
        foreground = visible
        // Hiding cancels any pending refresh and drops the call connection.
        if (!visible) {
            refreshEvent?.cancel()
            calls.disconnect()
        }
    }

    fun toggleScamGuard() {
        scamGuard = !scamGuard
        prefs.edit().putBoolean("scamGuard", scamGuard).apply()
    }

}
