// Stand-in for the hosted backend that MessengerApi and Calls talk to: its sign-in service (/auth/v1), its
// tables and functions (/rest/v1, /rest/v1/rpc, /functions/v1), its file storage (/storage/v1) and its
// realtime socket, served by okhttp's MockWebServer on BuildConfig.SERVER_URL. All state is in memory; the
// "mail" it sends (confirmation and reset codes) goes to an outbox per address and to standard output.
package com.ixviria.messenger

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** [verified]: the emails whose accounts are verified (they may list and resolve reports). */
class Backend(private val verified: Set<String> = setOf("moderator@vova.local")) : Dispatcher() {
    /** Every mail sent to an address, oldest first. */
    val outbox = ConcurrentHashMap<String, MutableList<String>>()
    /** Seconds an access token lives; a shorter one makes the app refresh its session. */
    @Volatile var expiresIn = 3600L

    private class Fail(val status: Int, message: String) : Exception(message)
    private class User(val id: String, val email: String, var password: String, var confirmed: Boolean)
    private class Session(val user: String, val access: String, val refresh: String, val expires: Instant)
    private class Code(val email: String, val code: String, val hash: String, val type: String)
    private class Client(val user: String) { var socket: WebSocket? = null; var rooms = emptySet<String>() }

    private val random = SecureRandom()
    private val users = mutableMapOf<String, User>()
    private val sessions = mutableListOf<Session>()
    private val codes = mutableListOf<Code>()
    private val tables = listOf("profiles", "key_backups", "chats", "chat_members", "messages", "message_reactions", "blocks", "plans", "reports", "tickets")
        .associateWith { mutableListOf<JSONObject>() }
    private val files = mutableMapOf<String, ByteArray>()
    private val clients = mutableListOf<Client>()
    private var clock = Instant.EPOCH

    init {
        // The plans on offer are plain data.
        listOf(Triple("plus", "PLUS", 3000), Triple("pro", "PRO", 9000), Triple("ultra", "ULTRA", 30000)).forEachIndexed { index, (id, title, credits) ->
            table("plans") += json("id" to id, "title" to title, "price_month" to (index + 1) * 199, "credits_month" to credits, "active" to true, "sort" to index)
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl ?: return@synchronized reply(400, json("message" to "Bad request"))
        try {
            val path = url.encodedPath
            if (path.startsWith("/storage/v1/object/public/")) return@synchronized publicFile(path.removePrefix("/storage/v1/object/public/"))
            if (request.getHeader("apikey") != BuildConfig.SERVER_KEY) throw Fail(401, "Invalid API key")
            val body = request.body.readByteArray()
            when {
                path == "/realtime/v1/websocket" -> MockResponse().withWebSocketUpgrade(Socket(Client(caller(request))))
                path.startsWith("/auth/v1/") -> auth(path.removePrefix("/auth/v1/"), url, request, parse(body) as? JSONObject ?: JSONObject())
                path == "/functions/v1/delete-account" -> deleteAccount(caller(request))
                path.startsWith("/rest/v1/rpc/") -> reply(200, rpc(path.removePrefix("/rest/v1/rpc/"), caller(request), parse(body) as? JSONObject ?: JSONObject()))
                path.startsWith("/rest/v1/") -> rest(path.removePrefix("/rest/v1/"), url, request, caller(request), parse(body))
                path.startsWith("/storage/v1/object/") -> storage(path.removePrefix("/storage/v1/object/"), request.method!!, caller(request), body)
                else -> throw Fail(404, "Not found")
            }
        } catch (failure: Fail) {
            reply(failure.status, json("message" to failure.message))
        }
    }

    // ----- sign-in service -----

    private fun auth(route: String, url: HttpUrl, request: RecordedRequest, body: JSONObject): MockResponse = when (route) {
        "signup" -> {
            val email = body.optString("email").trim().lowercase()
            val data = body.optJSONObject("data") ?: JSONObject()
            val username = data.optString("username")
            if (!email.contains('@')) throw Fail(400, "Unable to validate email address: invalid format")
            if (body.optString("password").length < 6) throw Fail(400, "Password should be at least 6 characters")
            if (users.values.any { it.email == email }) throw Fail(400, "User already registered")
            if (table("profiles").any { it.optString("username") == username }) throw Fail(400, "Ник уже занят")
            val user = User(UUID.randomUUID().toString(), email, digest(body.optString("password")), false)
            users[user.id] = user
            table("profiles") += json("id" to user.id, "name" to data.optString("name"), "username" to username, "avatar_url" to null,
                "public_key" to null, "verified" to (email in verified))
            mail(email, "signup")
            // The email must be confirmed first, so no session comes back.
            reply(200, userJson(user))
        }
        "verify" -> {
            val type = body.optString("type")
            val hash = body.string("token_hash")
            val code = codes.firstOrNull { candidate ->
                val kind = candidate.type == type || (type == "email" && candidate.type == "signup")
                kind && if (hash != null) candidate.hash == hash
                else candidate.email == body.optString("email").trim().lowercase() && candidate.code == body.optString("token")
            } ?: throw Fail(403, "Token has expired or is invalid")
            codes.remove(code)
            val user = users.values.first { it.email == code.email }
            if (code.type == "signup") user.confirmed = true
            reply(200, session(user))
        }
        "token" -> when (url.queryParameter("grant_type")) {
            "password" -> {
                val user = users.values.firstOrNull { it.email == body.optString("email").trim().lowercase() && it.password == digest(body.optString("password")) }
                    ?: throw Fail(400, "Invalid login credentials")
                if (!user.confirmed) throw Fail(400, "Email not confirmed")
                reply(200, session(user))
            }
            "refresh_token" -> {
                val old = sessions.firstOrNull { it.refresh == body.optString("refresh_token") } ?: throw Fail(400, "Invalid Refresh Token: Refresh Token Not Found")
                sessions.remove(old)
                reply(200, session(users.getValue(old.user)))
            }
            else -> throw Fail(400, "Unsupported grant type")
        }
        "recover" -> {
            val email = body.optString("email").trim().lowercase()
            if (users.values.any { it.email == email }) mail(email, "recovery")
            reply(200, JSONObject())
        }
        "resend" -> {
            val email = body.optString("email").trim().lowercase()
            if (users.values.any { it.email == email && !it.confirmed }) mail(email, "signup")
            reply(200, JSONObject())
        }
        "user" -> {
            val user = users.getValue(caller(request))
            if (request.method == "PUT") {
                val password = body.optString("password")
                if (password.length < 6) throw Fail(422, "Password should be at least 6 characters")
                user.password = digest(password)
            }
            reply(200, userJson(user).put("factors", JSONArray()))
        }
        "logout" -> {
            val token = bearer(request)
            val own = sessions.first { it.access == token }
            if (url.queryParameter("scope") == "others") sessions.removeAll { it.user == own.user && it !== own } else sessions.remove(own)
            MockResponse().setResponseCode(204)
        }
        else -> throw Fail(404, "Not found")
    }

    private fun mail(email: String, type: String) {
        val code = (100000 + random.nextInt(900000)).toString()
        val hash = token().take(40)
        codes.removeAll { it.email == email && it.type == type }
        codes += Code(email, code, hash, type)
        val text = "Код: $code\nСсылка: https://auth.messenger.example/auth/v1/verify?token=$hash&type=$type"
        outbox.getOrPut(email) { mutableListOf() } += text
        println("[backend stand-in] mail to $email ($type): $text")
    }

    /** The newest 6-digit code mailed to [email]. */
    fun code(email: String): String = Regex("Код: (\\d{6})").find(outbox[email.lowercase()]!!.last())!!.groupValues[1]

    private fun session(user: User): JSONObject {
        val session = Session(user.id, token(), token(), Instant.now().plusSeconds(expiresIn))
        sessions += session
        return json("access_token" to session.access, "token_type" to "bearer", "expires_in" to expiresIn,
            "refresh_token" to session.refresh, "user" to userJson(user))
    }

    private fun userJson(user: User) = json("id" to user.id, "email" to user.email, "email_confirmed_at" to if (user.confirmed) Instant.now().toString() else null)

    private fun bearer(request: RecordedRequest) = request.getHeader("Authorization")?.removePrefix("Bearer ") ?: throw Fail(401, "No authorization")

    private fun caller(request: RecordedRequest): String {
        val token = bearer(request)
        val session = sessions.firstOrNull { it.access == token } ?: throw Fail(401, "Invalid JWT")
        if (session.expires.isBefore(Instant.now())) throw Fail(401, "JWT expired")
        return session.user
    }

    private fun deleteAccount(me: String): MockResponse {
        rpcChats(me).objects().forEach { leave(me, it.getString("id")) }
        users.remove(me)
        sessions.removeAll { it.user == me }
        table("profiles").removeAll { it.getString("id") == me }
        table("key_backups").removeAll { it.getString("user_id") == me }
        table("blocks").removeAll { it.getString("blocker_id") == me || it.getString("blocked_id") == me }
        return reply(200, JSONObject())
    }

    // ----- tables -----

    private fun table(name: String) = tables[name] ?: throw Fail(404, "relation \"$name\" does not exist")

    private fun member(chat: String, user: String) = table("chat_members").firstOrNull { it.getString("chat_id") == chat && it.getString("user_id") == user }

    private fun verifiedUser(me: String) = table("profiles").any { it.getString("id") == me && it.optBoolean("verified") }

    /** Which rows the caller may see (row-level security). */
    private fun visible(name: String, row: JSONObject, me: String): Boolean = when (name) {
        "profiles", "plans" -> true
        "key_backups" -> row.getString("user_id") == me
        "messages", "message_reactions" -> member(row.getString("chat_id"), me) != null
        "chat_members" -> row.getString("user_id") == me
        "blocks" -> row.getString("blocker_id") == me
        "reports" -> verifiedUser(me)
        else -> false
    }

    /** Which rows the caller may change or delete. */
    private fun writable(name: String, row: JSONObject, me: String): Boolean = when (name) {
        "profiles" -> row.getString("id") == me
        "messages" -> row.getString("sender_id") == me
        "message_reactions" -> row.getString("user_id") == me
        "chat_members" -> row.getString("user_id") == me
        "blocks" -> row.getString("blocker_id") == me
        "reports" -> verifiedUser(me)
        else -> false
    }

    private fun rest(name: String, url: HttpUrl, request: RecordedRequest, me: String, body: Any?): MockResponse {
        val rows = table(name)
        val select = url.queryParameter("select")
        val representation = request.getHeader("Prefer")?.contains("return=representation") == true
        return when (request.method) {
            "GET" -> {
                var found = rows.filter { visible(name, it, me) && matches(it, url) }
                url.queryParameter("order")?.let { order -> found = found.sortedWith(comparator(order)) }
                url.queryParameter("limit")?.let { found = found.take(it.toInt()) }
                reply(200, JSONArray(found.map { project(it, select) }))
            }
            "POST" -> {
                val row = body as? JSONObject ?: throw Fail(400, "Expected an object")
                val conflict = url.queryParameter("on_conflict")?.split(",")
                insert(name, row, me, conflict, request.getHeader("Prefer").orEmpty())
                // POST always answers 201 with an empty body, even when Prefer asks for
                // return=representation. PostgREST answers such a request with the inserted rows.
                MockResponse().setResponseCode(201)
            }
            "PATCH" -> {
                val changes = body as? JSONObject ?: throw Fail(400, "Expected an object")
                val changed = rows.filter { visible(name, it, me) && matches(it, url) && writable(name, it, me) }
                if (name == "profiles" && changes.has("username") &&
                    rows.any { it.optString("username") == changes.optString("username") && it.getString("id") != me }
                ) throw Fail(409, "Ник уже занят")
                changed.forEach { row -> changes.keys().forEach { key -> row.put(key, changes.get(key)) } }
                if (name == "messages") notify(changed.map { it.getString("chat_id") })
                if (representation) reply(200, JSONArray(changed.map { project(it, select) })) else MockResponse().setResponseCode(204)
            }
            "DELETE" -> {
                val gone = rows.filter { visible(name, it, me) && matches(it, url) && writable(name, it, me) }
                rows.removeAll(gone.toSet())
                if (name == "messages") table("message_reactions").removeAll { reaction -> gone.any { it.getString("id") == reaction.getString("message_id") } }
                if (name == "messages" || name == "message_reactions") notify(gone.map { it.getString("chat_id") })
                MockResponse().setResponseCode(204)
            }
            else -> throw Fail(405, "Method not allowed")
        }
    }

    private fun insert(name: String, row: JSONObject, me: String, conflict: List<String>?, prefer: String) {
        val rows = table(name)
        when (name) {
            "key_backups", "blocks", "message_reactions" -> {
                val owner = when (name) { "blocks" -> "blocker_id"; else -> "user_id" }
                if (row.optString(owner) != me) throw Fail(403, "new row violates row-level security policy")
                if (name == "message_reactions") {
                    if (member(row.optString("chat_id"), me) == null) throw Fail(403, "new row violates row-level security policy")
                    notify(listOf(row.getString("chat_id")))
                }
            }
            "messages" -> {
                val chat = table("chats").firstOrNull { it.getString("id") == row.optString("chat_id") }
                val mine = chat?.let { member(it.getString("id"), me) } ?: throw Fail(403, "new row violates row-level security policy")
                if (chat.getString("type") == "channel" && mine.getString("role") != "admin") throw Fail(403, "Писать в канал могут только администраторы")
                if (chat.getString("type") == "private") {
                    val peer = table("chat_members").first { it.getString("chat_id") == chat.getString("id") && it.getString("user_id") != me }.getString("user_id")
                    if (table("blocks").any { it.getString("blocker_id") == peer && it.getString("blocked_id") == me }) {
                        throw Fail(403, "Пользователь ограничил отправку сообщений")
                    }
                }
                row.put("id", UUID.randomUUID().toString()).put("sender_id", me).put("created_at", now().toString()).put("edited_at", JSONObject.NULL)
                notify(listOf(chat.getString("id")))
            }
            "reports" -> {
                if (row.optString("reporter_id") != me) throw Fail(403, "new row violates row-level security policy")
                row.put("id", UUID.randomUUID().toString()).put("status", "pending").put("created_at", now().toString())
            }
            else -> throw Fail(403, "permission denied for table $name")
        }
        val existing = conflict?.let { keys -> rows.firstOrNull { old -> keys.all { old.opt(it)?.toString() == row.opt(it)?.toString() } } }
        when {
            existing == null -> rows += row
            prefer.contains("merge-duplicates") -> row.keys().forEach { existing.put(it, row.get(it)) }
            prefer.contains("ignore-duplicates") -> Unit
            else -> throw Fail(409, "duplicate key value violates unique constraint")
        }
    }

    private val reserved = setOf("select", "order", "limit", "on_conflict")

    private fun matches(row: JSONObject, url: HttpUrl) = url.queryParameterNames.filter { it !in reserved }.all { name ->
        val value = url.queryParameter(name)!!
        if (name == "or") {
            value.removeSurrounding("(", ")").split(",").any { test(row, it.substringBefore('.'), it.substringAfter('.').substringBefore('.'), it.substringAfter('.').substringAfter('.')) }
        } else test(row, name, value.substringBefore('.'), value.substringAfter('.'))
    }

    /**
     * Only eq, is, lt and ilike are understood, and any other operator gives 400, whereas
     * PostgREST also has neq, gt, gte, lte, in and more. is accepts only null. lt lets a row whose
     * column is null pass, while PostgREST's SQL comparison leaves it out. ilike strips * only
     * from the ends and tests for a substring, while PostgREST treats * anywhere in the pattern as
     * a wildcard.
     */
    private fun test(row: JSONObject, column: String, op: String, arg: String): Boolean = when (op) {
        "eq" -> !row.isNull(column) && row.get(column).toString() == arg
        "is" -> arg == "null" && row.isNull(column)
        "lt" -> row.isNull(column) || compare(row.getString(column), arg) < 0
        "ilike" -> !row.isNull(column) && row.getString(column).contains(arg.trim('*'), ignoreCase = true)
        else -> throw Fail(400, "Unsupported operator $op")
    }

    private fun compare(a: String, b: String): Int {
        val x = runCatching { Instant.parse(a) }.getOrNull()
        val y = runCatching { Instant.parse(b) }.getOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
    }

    /**
     * Values are compared as Instants when both parse and as text otherwise, so numbers sort as
     * strings ("10" before "9"). A missing column sorts as an empty string and a JSON null as the
     * text null. PostgREST instead sorts numbers numerically and by default puts nulls last in
     * ascending order.
     */
    private fun comparator(order: String): Comparator<JSONObject> = order.split(",").map { part ->
        val column = part.substringBefore('.')
        val ascending = Comparator<JSONObject> { a, b -> compare(a.opt(column)?.toString().orEmpty(), b.opt(column)?.toString().orEmpty()) }
        if (part.endsWith(".desc")) ascending.reversed() else ascending
    }.reduce { a, b -> a.thenComparing(b) }

    /** The selected columns, with embedded profiles such as `blocked:profiles!blocks_blocked_id_fkey(id,name)`. */
    private fun project(row: JSONObject, select: String?): JSONObject {
        if (select == null || select == "*") return JSONObject(row.toString())
        val out = JSONObject()
        var depth = 0
        var start = 0
        val parts = mutableListOf<String>()
        select.forEachIndexed { index, char ->
            if (char == '(') depth++ else if (char == ')') depth-- else if (char == ',' && depth == 0) { parts += select.substring(start, index); start = index + 1 }
        }
        parts += select.substring(start)
        parts.forEach { part ->
            if ('(' in part) {
                val alias = part.substringBefore(':')
                // Every embed looks up profiles, whatever table it names, by a column taken from
                // the foreign-key name. For example, blocks_blocked_id_fkey loses _fkey and the
                // text up to its first underscore, which gives blocked_id. PostgREST instead
                // resolves the relation the embed names.
                val key = part.substringAfter('!').substringBefore('(').removeSuffix("_fkey").substringAfter('_')
                val columns = part.substringAfter('(').removeSuffix(")")
                val target = table("profiles").firstOrNull { it.getString("id") == row.optString(key) }
                out.put(alias, target?.let { project(it, columns) } ?: JSONObject.NULL)
            } else out.put(part, row.opt(part) ?: JSONObject.NULL)
        }
        return out
    }

    // ----- functions -----

    private fun rpc(name: String, me: String, body: JSONObject): Any = when (name) {
        "my_chats" -> rpcChats(me)
        "start_dm" -> {
            val other = body.optString("other")
            if (other == me || table("profiles").none { it.getString("id") == other }) throw Fail(400, "Собеседник не найден")
            table("chats").firstOrNull { chat ->
                chat.getString("type") == "private" && member(chat.getString("id"), me) != null && member(chat.getString("id"), other) != null
            }?.getString("id") ?: createChat(json("type" to "private"), listOf(me to "member", other to "member"), null)
        }
        "create_group" -> {
            val public = body.optBoolean("p_public")
            val username = body.string("p_username")?.trim()?.removePrefix("@")?.lowercase()
            if (body.optString("p_name").isBlank()) throw Fail(400, "Введите название")
            if (body.optString("p_type") !in setOf("group", "channel")) throw Fail(400, "Неизвестный тип чата")
            if (public && (username == null || table("chats").any { it.optString("username") == username })) throw Fail(409, "Это имя уже занято")
            createChat(json("type" to body.optString("p_type"), "name" to body.optString("p_name").trim(), "username" to if (public) username else null,
                "invite_hash" to if (public) null else body.string("p_invite_hash"), "open_key" to if (public) body.string("p_open_key") else null),
                listOf(me to "admin"), body.string("p_sealed_key"))
        }
        "join_chat" -> {
            val query = body.optString("p_query").trim().removePrefix("@")
            val hash = MessageDigest.getInstance("SHA-256").digest(query.encodeToByteArray()).joinToString("") { "%02x".format(it) }
            val chat = table("chats").firstOrNull { it.getString("type") != "private" && (it.optString("username").equals(query, true) || it.optString("invite_hash") == hash) }
                ?: throw Fail(404, "Чат не найден")
            val id = chat.getString("id")
            if (member(id, me) == null) {
                table("chat_members") += json("chat_id" to id, "user_id" to me, "role" to "member", "last_read_at" to null, "sealed_key" to null)
                notify(listOf(id))
            }
            id
        }
        "leave_chat" -> { leave(me, body.optString("p_chat")); JSONObject.NULL }
        "support_mine" -> JSONArray(table("tickets").filter { it.getString("owner") == me }.map { json("token" to it.getString("token"), "subject" to it.getString("subject"), "unread" to 0) })
        "support_create" -> {
            if (body.optString("p_body").isBlank()) throw Fail(400, "Напишите сообщение")
            val token = token().take(32)
            table("tickets") += json("token" to token, "owner" to me, "topic" to body.optString("p_topic"), "subject" to body.optString("p_subject"),
                "messages" to JSONArray(listOf(json("from_admin" to false, "body" to body.optString("p_body")))), "files" to JSONArray())
            json("token" to token)
        }
        "support_get", "support_send", "support_attach" -> {
            val ticket = table("tickets").firstOrNull { it.getString("token") == body.optString("p_token") && it.getString("owner") == me } ?: throw Fail(404, "Обращение не найдено")
            if (name == "support_send") ticket.getJSONArray("messages").put(json("from_admin" to false, "body" to body.optString("p_body")))
            if (name == "support_attach") body.getJSONArray("p_files").objects().forEach { file ->
                if (!files.containsKey("support/" + file.getString("path"))) throw Fail(400, "Файл не загружен")
                ticket.getJSONArray("files").put(file)
            }
            json("messages" to ticket.getJSONArray("messages"), "files" to ticket.getJSONArray("files"))
        }
        // There is no billing here: nobody has a plan.
        "my_credits" -> json("plan" to null, "extra" to 0)
        else -> throw Fail(404, "Could not find the function $name")
    }

    private fun createChat(chat: JSONObject, members: List<Pair<String, String>>, sealedKey: String?): String {
        val id = UUID.randomUUID().toString()
        table("chats") += chat.put("id", id)
        members.forEach { (user, role) ->
            table("chat_members") += json("chat_id" to id, "user_id" to user, "role" to role, "last_read_at" to null, "sealed_key" to if (role == "admin") sealedKey else null)
        }
        notify(listOf(id))
        return id
    }

    private fun leave(me: String, chatId: String) {
        val chat = table("chats").firstOrNull { it.getString("id") == chatId } ?: throw Fail(404, "Чат не найден")
        member(chatId, me) ?: throw Fail(403, "Вы не участник чата")
        notify(listOf(chatId))
        if (chat.getString("type") == "private") {
            // A private chat goes for both people.
            table("chats").remove(chat)
            table("chat_members").removeAll { it.getString("chat_id") == chatId }
            table("messages").removeAll { it.getString("chat_id") == chatId }
            table("message_reactions").removeAll { it.getString("chat_id") == chatId }
        } else table("chat_members").removeAll { it.getString("chat_id") == chatId && it.getString("user_id") == me }
    }

    private fun rpcChats(me: String): JSONArray {
        val rows = table("chat_members").filter { it.getString("user_id") == me }.map { mine ->
            val id = mine.getString("chat_id")
            val chat = table("chats").first { it.getString("id") == id }
            val members = table("chat_members").filter { it.getString("chat_id") == id }
            val messages = table("messages").filter { it.getString("chat_id") == id }
            val last = messages.maxWithOrNull(comparator("created_at"))
            val readAt = mine.string("last_read_at")
            val peer = if (chat.getString("type") == "private") members.firstOrNull { it.getString("user_id") != me }?.let { other ->
                table("profiles").firstOrNull { it.getString("id") == other.getString("user_id") }?.let { JSONObject(it.toString()).put("lastReadAt", other.opt("last_read_at")) }
            } else null
            json(
                "id" to id, "type" to chat.getString("type"), "name" to chat.string("name"), "peer" to peer,
                "last" to last?.let { json("body" to it.getString("body"), "createdAt" to it.getString("created_at")) },
                "unread" to messages.count { it.getString("sender_id") != me && (readAt == null || compare(it.getString("created_at"), readAt) > 0) },
                "openKey" to chat.string("open_key"), "sealedKey" to mine.string("sealed_key"), "role" to mine.getString("role"), "memberCount" to members.size,
            )
        }
        return JSONArray(rows.sortedByDescending { it.optJSONObject("last")?.string("createdAt") ?: "" })
    }

    // ----- storage -----

    private fun storage(path: String, method: String, me: String, body: ByteArray): MockResponse {
        val readPath = path.removePrefix("authenticated/")
        val bucket = readPath.substringBefore('/')
        val owner = readPath.substringAfter('/').substringBefore('/')
        val allowed = when (bucket) {
            "chat-media" -> member(owner, me) != null
            "avatars" -> owner == me
            "support" -> table("tickets").any { it.getString("token") == owner && it.getString("owner") == me }
            else -> false
        }
        if (!allowed) throw Fail(403, "new row violates row-level security policy")
        return when (method) {
            "POST" -> {
                if (files.containsKey(readPath)) throw Fail(409, "The resource already exists")
                files[readPath] = body
                reply(200, json("Key" to readPath))
            }
            "GET" -> MockResponse().setBody(okio.Buffer().write(files[readPath] ?: throw Fail(404, "Object not found")))
            else -> throw Fail(405, "Method not allowed")
        }
    }

    private fun publicFile(path: String): MockResponse {
        if (!path.startsWith("avatars/")) throw Fail(404, "Object not found")
        return MockResponse().setBody(okio.Buffer().write(files[path] ?: throw Fail(404, "Object not found")))
    }

    // ----- realtime -----

    private inner class Socket(private val client: Client) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            synchronized(this@Backend) { client.socket = webSocket; clients += client }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Backend) {
            val event = runCatching { JSONObject(text) }.getOrNull() ?: return@synchronized
            when (event.optString("type")) {
                // Only chats the user is a member of can be joined.
                "join" -> client.rooms = (0 until event.getJSONArray("rooms").length()).map { event.getJSONArray("rooms").getString(it) }.filter { member(it, client.user) != null }.toSet()
                "relay" -> {
                    val room = event.optString("room")
                    if (room !in client.rooms) return@synchronized
                    val frame = json("type" to "relay", "room" to room, "from" to client.user, "data" to event.optString("data")).toString()
                    clients.filter { it.user != client.user && room in it.rooms }.forEach { it.socket?.send(frame) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
            synchronized(this@Backend) { clients.remove(client) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            synchronized(this@Backend) { clients.remove(client) }
        }
    }

    /** Tells every member of these chats that their chats changed. */
    private fun notify(chats: List<String>) {
        val users = table("chat_members").filter { it.getString("chat_id") in chats }.map { it.getString("user_id") }.toSet()
        clients.filter { it.user in users }.forEach { it.socket?.send("{\"type\":\"changed\"}") }
    }

    // ----- helpers -----

    // Server times only move forward, so two messages never share one.
    private fun now(): Instant {
        val current = Instant.now()
        clock = if (current.isAfter(clock)) current else clock.plusNanos(1000)
        return clock
    }

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun digest(password: String) = MessageDigest.getInstance("SHA-256").digest(password.encodeToByteArray()).joinToString("") { "%02x".format(it) }

    private fun parse(body: ByteArray): Any? = body.takeIf { it.isNotEmpty() }?.decodeToString()?.let { JSONTokener(it).nextValue() }

    private fun reply(status: Int, body: Any) = MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
        .setBody(if (body is String) JSONObject.quote(body) else body.toString())

    companion object {
        /** Starts the stand-in on the port BuildConfig.SERVER_URL names. */
        fun start(backend: Backend = Backend()): Pair<MockWebServer, Backend> {
            val server = MockWebServer()
            server.dispatcher = backend
            server.start(BuildConfig.SERVER_URL.toHttpUrl().port)
            return server to backend
        }
    }
}
