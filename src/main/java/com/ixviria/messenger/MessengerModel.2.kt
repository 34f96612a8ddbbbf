package com.ixviria.messenger

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MessengerModel(private val scope: CoroutineScope, context: android.content.Context) {
    private val vault = Vault(context)
    internal val api = MessengerApi(context, vault)
    private val mutex = Mutex()

    companion object

    // ----- conversation -----
    var messageQuery by mutableStateOf("")
    var expiry by mutableStateOf(0)
        private set
    var pins by mutableStateOf<Set<String>>(emptySet())
        private set
    var replying by mutableStateOf<Message?>(null)
    var editing by mutableStateOf<Message?>(null)
    var draft by mutableStateOf("")

    // ----- folders -----
    var folderId by mutableStateOf<String?>(null)
    var folderList by mutableStateOf<List<Folder>>(emptyList())
        private set
    var pinned by mutableStateOf<Set<String>>(emptySet())
        private set
    var archived by mutableStateOf<Set<String>>(emptySet())
        private set
    var muted by mutableStateOf<Set<String>>(emptySet())
        private set
    var hiddenChats = JSONObject()
        private set

    // ----- ui -----
    var searchQuery by mutableStateOf("")
    var jumpTarget by mutableStateOf<String?>(null)

    // ----- chats -----
    internal var localFavorites: List<Message> = emptyList()
    var blocked by mutableStateOf<List<Person>>(emptyList())
        private set

    // Key prefix for per-account local storage.
    internal val userPrefix: String
        get() = "account." + (account?.id ?: "none")

    // Built-in chat backed by the locally stored favourite messages.
    val favorites: Chat
        get() = Chat(
            id = "favorites",
            title = "Избранное",
            kind = "favorites",
            preview = localFavorites.lastOrNull()?.body ?: "Заметки, фото и голосовые — только для вас"
        )

    // Runs the block on an IO thread while holding the mutex, so calls never overlap.
    internal suspend fun <T> io(block: () -> T): T = mutex.withLock {
        // Mutex is held across the IO switch, so io blocks run one at a time and queue in call
        // order. The block is not suspending, so it cannot call io itself.
        withContext(Dispatchers.IO) { block() }
    }

    // ----- restore session on launch -----
    private fun restore() {
        scope.launch {
            try {
                val user = io { api.restore() }
                // A null user means there is no stored session, so the app stays signed out with
                // no error.
                if (user != null) signedIn(user)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that stopping the scope is never shown as a
                // retryable auth error.
                throw e
            } catch (e: Exception) {
                canRetryRestore = true
                authError = errorText(e)
            } finally { restoring = false }
        }
    }

    // ----- auth -----
    fun retryRestore() {
        // A retry is allowed only after a failed restore, and never while a restore or another
        // action is running.
        if (!canRetryRestore || restoring || busy) return
        // The flags are changed before launching, so a second tap returns at the guard above.
        canRetryRestore = false
        authError = null
        restoring = true
        restore()
    }

    internal suspend fun signedIn(user: Person) {
        canRetryRestore = false
        authError = null
        // Account is set before the local loads, since userPrefix reads its id.
        account = user
        readyKey = io { api.getCanEncrypt() }
        loadLocal()
        // If favourites can't be read, the list is empty and sign-in still goes on.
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

    fun signIn(email: String, password: String) = action(auth = true) {
        val result = api.signIn(email, password)
        // Any other result leaves the state unchanged.
        if (result is AuthResult.Session) signedIn(result.user)
        else if (result is AuthResult.Failure) authError = errorText(result.error)
    }

    fun signUp(name: String, nick: String, email: String, password: String) = action(auth = true) {
        val result = api.signUp(name, nick, email, password)
        if (result is AuthResult.Session) signedIn(result.user)
        else if (result is AuthResult.Failure) authError = errorText(result.error)
    }

    fun resetPassword(email: String) = action(auth = true) {
        api.resetPassword(email)
            ?.let { error(errorText(it)) }
    }

    fun resendConfirmation(email: String) = action(auth = true) {
        api.resendSignUpConfirmation(email)
            ?.let { error(errorText(it)) }
    }
}
