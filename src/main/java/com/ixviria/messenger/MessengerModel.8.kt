package com.ixviria.messenger

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * When demo is true, the read methods below return fixed values and never call api.
 */
class MessengerModel(private val demo: Boolean, internal val api: MessengerApi) {
    /** Отправляет жалобу и обновляет список заблокированных. */
    fun report(value: Chat, reason: String) = action { requireOnline(); io { api.report(value, reason) }; blocked = io { api.blocked() }; notice = "Жалоба отправлена" }
    /** Возвращает тикеты пользователя. */
    suspend fun supportTickets(): List<Ticket> { if (demo) return emptyList(); return (io { api.rpc("support_mine") } as JSONArray).objects().map { Ticket(it.getString("token"), it.getString("subject"), it.optInt("unread")) } }
    /** Открывает тикет или добавляет сообщение, если передан reply. */
    suspend fun supportThread(ticket: Ticket, reply: String? = null): List<TicketMessage> { if (demo) return emptyList(); val p = json("p_token" to ticket.token); if (reply != null) p.put("p_body", reply.trim()); return (io { api.rpc(if (reply == null) "support_get" else "support_send", p) } as JSONObject).getJSONArray("messages").objects().map { TicketMessage(it.optBoolean("from_admin"), it.getString("body")) } }
    /**
     * Body must be at least 5 characters after trimming. The ticket is created before the photo is
     * attached, so a failed attachment still delivers the ticket and reports false to sent.
     * Cancellation is rethrown rather than counted as a failed upload.
     */
    fun feedback(topic: String, body: String, photo: Upload?, sent: (Ticket, Boolean) -> Unit) = action { requireOnline(); if (body.trim().length < 5) throw IllegalArgumentException("Напишите сообщение"); val bytes = photo?.let { withContext(Dispatchers.IO) { it.photoJpeg() } }; val ticket = io { val r = api.rpc("support_create", json("p_topic" to topic, "p_subject" to "Vova Messenger", "p_body" to body.trim())) as JSONObject; Ticket(r.getString("token"), "Vova Messenger", 0) }; var ok = true; try { if (bytes != null) io { api.attachSupportPhoto(ticket.token, bytes) } } catch (e: CancellationException) { throw e } catch (e: Exception) { ok = false }; sent(ticket, ok) }
    /** Возвращает баланс кредитов. */
    suspend fun credits(): CreditBalance = if (demo) CreditBalance("PLUS", 1740, 0, 3000, null) else io { api.creditBalance() }
    /**
     * The notice is set only after the server call returns.
     */
    fun signOutOtherSessions() = action { requireOnline(); io { api.signOutOthers() }; notice = "Другие сеансы завершены" }
    /**
     * Demo mode always reports off.
     */
    suspend fun factorStatus(): String = if (demo) "Выключена" else if (io { api.hasVerifiedFactor() }) "Включена" else "Выключена"
    suspend fun plans(): List<String> = if (demo) listOf("PLUS", "PRO", "ULTRA") else io { api.plans() }
}
