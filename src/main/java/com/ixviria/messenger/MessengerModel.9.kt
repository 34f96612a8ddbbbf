package com.ixviria.messenger

import android.content.Context
import android.graphics.Bitmap
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// This file holds the later portion of MessengerModel: profile media, admin reports,
// the SOS broadcast, attachment handling and cached thumbnails. Members declared in
// other parts of the class and used below:
//   var account: Person?                     (read)
//   var busy: Boolean                        (private set)
//   var notice: String
//   var authError: String?                   (private set)
//   val chats: List<Chat>                    (read)
//   private suspend fun <T> io(function: () -> T): T
//   suspend fun refreshChats(force: Boolean = false)
class MessengerModel(
    private val context: Context,
    private val demo: Boolean,
    private val favoriteMedia: FavoriteMedia,
    private val api: MessengerApi
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val thumbnails = object : ConcurrentHashMap<Media, Bitmap>() {}

    suspend fun profileMedia(value: Chat): List<Media> = if (demo) {
        emptyList()
    } else {
        // After reversing, distinctBy keeps the first message seen for each path.
        io { api.messages(value) }.asReversed()
            .filterNot { MessageFormat.expired(it, Instant.now()) }
            .flatMap { message -> message.attachments }
            .distinctBy { attachment -> attachment.path }
    }

    suspend fun pendingReports(): List<AdminReport> =
        if (account?.verified == true && !demo) io { api.pendingReports() } else emptyList()

    suspend fun resolveReport(id: String, approved: Boolean) {
        requireOnline()
        require(account?.verified == true)
        io { api.resolveReport(id, approved) }
    }

    fun sendSos(recipients: Set<String>, text: String, coordinates: Boolean) = action {
        requireOnline()
        val sender = account?.id ?: error("Войдите в Vova ID")
        val targets = chats.filter { chat -> chat.id in recipients && chat.type == "private" && chat.peer != null }
        if (targets.isEmpty()) throw IllegalArgumentException("Выберите доверенный контакт")
        val location = if (coordinates) currentLocationLink(context) else null
        // When coordinates were asked for but are unavailable, nothing is sent rather than sending
        // without a location.
        if (coordinates && location == null) {
            throw IllegalArgumentException("Не удалось получить координаты. Проверьте геолокацию или отключите её для SOS.")
        }
        val report = listOfNotNull(
            "🚨 SOS",
            text.trim().ifBlank { "Мне нужна помощь." },
            location
        ).joinToString("\n")
        val delivered = io {
            // Stops if the API session no longer belongs to the account read above.
            require(api.userId == sender)
            // Each send is wrapped on its own so one failing recipient does not stop the rest;
            // only successes are counted.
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

    private fun readMedia(owner: String, media: Media): ByteArray =
        if (media.path.startsWith("local/")) {
            favoriteMedia.read(owner, media)
        } else {
            api.download(media)
        }

    fun openAttachment(media: Media, display: (ByteArray) -> Unit) = action {
        val owner = account?.id ?: return@action
        display(io { readMedia(owner, media) })
    }

    suspend fun thumbnail(media: Media): Bitmap? {
        val owner = account?.id ?: return null
        thumbnails.get(media)?.let { return it }
        return io {
            // Checked again on the IO thread because another caller may have cached the bitmap
            // meanwhile; two concurrent calls can still both decode, and the later put wins.
            thumbnails.get(media) ?: decodeBounded(readMedia(owner, media), 440)?.also { bitmap ->
                thumbnails.put(media, bitmap)
            }
        }
    }

    private fun requireOnline() = require(!demo) { "Действие доступно после входа в Vova ID" }

    // Runs the block on the model scope unless another action is still in progress.
    private fun action(auth: Boolean = false, block: suspend () -> Unit) {
        // A call made while busy is dropped, not queued; busy is set before launching so a second
        // tap is ignored.
        if (busy) return
        busy = true
        if (auth) authError = null
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Failures, including require checks, become user-visible text instead of
                // crashing.
                if (auth) authError = e.message else notice = e.message ?: e.toString()
            } finally {
                busy = false
            }
        }
    }

    companion object
}
