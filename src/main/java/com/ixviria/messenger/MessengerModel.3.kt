package com.ixviria.messenger

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant

// This file holds one part of the MessengerModel class: the account actions (email
// verification, sign-out, password, profile, avatar and key backup) plus appearance
// and tab selection. Members declared in the other parts that this part uses:
//
//   val demo: Boolean
//   val calls: Calls
//   var callHistory: List<CallRecord> (private set)
//   var account: Person? (private set)
//   var readyKey: Boolean (private set)
//   val busy: Boolean
//   var notice: String
//   var emailChallenge: EmailChallenge? (internal set)
//   var authError: String? (internal set)
//   private var chatLoadError: String?
//   var chats: List<Chat> (internal set)
//   var tab: Tab (private set)
//   var page: Page?
//   var chat: Chat? (private set)
//   var peerProfile: Chat?
//   var messages: List<Message> (internal set)
//   var appearance: Appearance (private set)
//   internal suspend fun <T> io(function: () -> T): T
//   internal suspend fun signedIn(user: Person)
//   fun closeChat()
//   suspend fun refreshChats(reset: Boolean = false)
//   internal suspend fun loadMessages(force: Boolean, reset: Boolean = false)
//   internal fun requireOnline()
//   private fun action(auth: Boolean = false, function: suspend () -> Unit)
class MessengerModel internal constructor(
    private val context: Context,
    internal val prefs: SharedPreferences,
    private val vault: Vault,
    internal val api: MessengerApi
) {
    private var revision = 0
    internal val favoriteMedia = FavoriteMedia(context)
    private val drafts = mutableMapOf<String, String>()
    internal val history: SnapshotStateMap<String, List<Message>> = mutableStateMapOf()
    internal var localFavorites: List<Message> = emptyList()
    private val readThrough = mutableMapOf<String, Instant>()
    private val readSent = mutableMapOf<String, String>()
    private val expirationAttempts = mutableMapOf<String, Instant>()
    /**
     * Cache budget is one eighth of the max heap, counted in bytes through sizeOf, e.g. a 256 MiB
     * heap gives a 32 MiB budget.
     */
    private val thumbnails = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun verifyEmail(input: String, newPassword: String) {
        action(true) {
            // Without a pending challenge the action ends quietly and sends nothing.
            val challenge = emailChallenge ?: return@action
            val user = io {
                if (challenge.recovery) {
                    api.finishRecovery(challenge.email, input, newPassword)
                } else {
                    api.confirmEmail(challenge.email, input)
                }
            }
            // The challenge is cleared only after the server call returns, so a failing call
            // leaves it open for another attempt.
            emailChallenge = null
            signedIn(user)
        }
    }

    fun clearAuthError() {
        authError = null
    }

    fun closeEmailChallenge() {
        // While an action is running, the challenge and error are left as they are.
        if (busy) return
        emailChallenge = null
        authError = null
    }

    fun signOut(delete: Boolean = false) {
        action {
            // The id is read before the account is cleared below, because the per-account stores
            // are keyed by it.
            val id = account?.id
            calls.disconnect()
            // Demo mode skips the server and only resets local state.
            if (!demo) {
                io {
                    if (delete) {
                        api.deleteAccount()
                        // With no account id, the server account is still deleted but the local
                        // per-account stores are left untouched.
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
            // Local state is reset only after the server call succeeds, so a failed logout or
            // delete keeps the user signed in.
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
            // Files under the cache's shared directory go with the account too.
            context.cacheDir.resolve("shared").deleteRecursively()
        }
    }

    fun changePassword(old: String, next: String) {
        action {
            // Checked before any request so offline use fails before reaching the server.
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
            account = io { api.updateAvatar(prepareAvatar(upload.bytes)) }
            notice = "\u0424\u043e\u0442\u043e \u043f\u0440\u043e\u0444\u0438\u043b\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e"
        }
    }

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
            // The account is replaced first, then key readiness is re-read, so chats and messages
            // reload with the restored keys.
            account = io { api.restoreBackup(password) }
            readyKey = io { api.canEncrypt }
            refreshChats()
            // Messages reload only when a chat is open.
            if (chat != null) {
                loadMessages(false)
            }
            // The notice depends on whether the restored keys can encrypt.
            notice = if (readyKey) {
                "\u041a\u043b\u044e\u0447\u0438 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b"
            } else {
                "\u0421\u0442\u0430\u0440\u044b\u0435 \u043a\u043b\u044e\u0447\u0438 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b. \u041d\u0443\u0436\u043d\u0430 \u043a\u043e\u043f\u0438\u044f \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0433\u043e \u043a\u043b\u044e\u0447\u0430."
            }
        }
    }

    fun select(tab: Tab) {
        // Any open chat is closed before the tab changes.
        closeChat()
        page = null
        peerProfile = null
        this.tab = tab
    }

    fun changeAppearance(value: Appearance) {
        appearance = value
        // Stored by enum name, so renaming an Appearance constant breaks the saved value.
        prefs.edit().putString("appearance", value.name).apply()
    }
}
