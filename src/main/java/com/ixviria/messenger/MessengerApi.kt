/*
 * Client for the messaging backend that keeps the signed-in session, the user's profile, local
 * private identity keys and group keys, and turns each app action into REST, RPC, auth or storage
 * HTTP calls. Every call goes through raw; request parses its JSON and rpc wraps request.
 * Authenticated calls take their token from accessToken, which refreshes it near expiry. A session
 * must first be installed by restore, signIn, signUp, confirmEmail or finishRecovery, each ending
 * in enter when a session is obtained, because most other methods read userId with a non-null
 * assertion. Message bodies, reactions and attachments are sealed and opened through WireCrypto
 * with those keys.
 */
package com.ixviria.messenger

import android.content.Context
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class MessengerApi(context: Context) {
    /**
     * Local storage for the serialized session under "session" and for per-user identity data
     * under "identity-" plus the user id.
     */
    private val vault = Vault(context)
    /**
     * Redirects are not followed, so a 3xx reply is not successful and surfaces as an ApiError in
     * raw. Every call is capped at 35 seconds overall.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(35, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * Parsed auth response with access_token, refresh_token, user, and the local_expiry added by
     * installAuth; null when signed out.
     */
    private var session: JSONObject? = null
    private var profile: Person? = null
    /**
     * Private identity keys. After enter, the first one is the key whose public half matches the
     * profile, and it is the one used for sending and for calls.
     */
    private var identities: List<ByteArray> = emptyList()
    /**
     * Chat id to base64 group key, persisted together with identities.
     */
    private var groups = JSONObject()
    /** chat id -> ("ownPublicKey:peerPublicKey", derived call key) */
    private var callKeys: Map<String, Pair<String, ByteArray>> = emptyMap()
    /**
     * Verified recovery response cached under the email and input, so a retried password reset
     * skips a second verify call.
     */
    private var recoverySession: Pair<String, JSONObject>? = null

    val userId: String? get() = session?.optJSONObject("user")?.string("id")
    val hasStoredSession: Boolean get() = vault.read("session") != null
    /**
     * True only when the profile has a public key equal to the one derived from the first
     * identity, meaning peers can reach this device's key.
     */
    val canEncrypt: Boolean get() {
        val p = profile
        return p?.publicKey != null &&
            identities.firstOrNull()?.let { b64(WireCrypto.publicKey(it)) == p.publicKey } == true
    }

    /**
     * Appends path to the configured server URL and adds each param as an encoded query parameter.
     */
    private fun url(path: String, params: Map<String, String>): HttpUrl =
        (BuildConfig.SERVER_URL + path).toHttpUrl().newBuilder().apply {
            params.forEach { addQueryParameter(it.key, it.value) }
        }.build()

    private fun raw(
        path: String,
        method: String,
        params: Map<String, String> = emptyMap(),
        data: ByteArray? = null,
        auth: Boolean = true,
        contentType: String = "application/json",
        prefer: String? = null,
        media: Boolean = false,
        userToken: String? = null
    ): ByteArray {
        // An explicit userToken wins over the session token, which lets recovery authorize with
        // its own token without touching the stored session.
        val token = userToken ?: if (auth) accessToken() else null
        // POST and PUT always get a body, empty if none is given, because OkHttp refuses those
        // methods without one. The apikey header goes on every call, signed in or not.
        val request = Request.Builder()
            .url(url(path, params))
            .header("apikey", BuildConfig.SERVER_KEY)
            .method(method, (data ?: if (method == "POST" || method == "PUT") ByteArray(0) else null)
                ?.toRequestBody(contentType.toMediaType()))
            .apply {
                if (token != null) header("Authorization", "Bearer $token")
                prefer?.let { header("Prefer", it) }
            }
            .build()
        // A reply without a body yields an empty array, which request turns into null.
        http.newCall(request).execute().use { response ->
            val body = response.body ?: return ByteArray(0)
            // The error text is taken from msg, message or error_description, in that order. If
            // none is present or the body is not JSON, a generic message with the status code is
            // used.
            if (!response.isSuccessful) {
                val json = runCatching { JSONObject(body.string()) }.getOrNull()
                val message = json?.string("msg") ?: json?.string("message") ?: json?.string("error_description")
                throw ApiError(response.code, message ?: "Сервер ответил с ошибкой ${response.code}")
            }
            // Media downloads may be 30 MB plus 28 extra bytes; other responses up to 16 MB
            val limit = if (media) 30 * 1024 * 1024 + 28 else 16 * 1024 * 1024
            // An unknown length is -1 and passes this check, so the stream check below also caps
            // bodies sent without a declared length.
            require(body.contentLength() <= limit) { "Получен слишком большой ответ" }
            val source = body.source()
            // request returns true only if limit + 1 bytes can be buffered, so a body of exactly
            // limit bytes passes and one byte more is rejected before the full read.
            require(!source.request(limit.toLong() + 1)) { "Получен слишком большой ответ" }
            return source.readByteArray()
        }
    }

    private fun request(
        path: String,
        method: String = "GET",
        params: Map<String, String> = emptyMap(),
        data: JSONObject? = null,
        auth: Boolean = true,
        prefer: String? = null
    ): Any? {
        val payload = data?.toString()?.toByteArray()
        val bytes = raw(path, method, params, payload, auth, prefer = prefer)
        // Empty replies give null. Otherwise the text is parsed as any JSON value, so callers cast
        // it to JSONObject, JSONArray or String depending on the endpoint.
        return bytes.takeIf { it.isNotEmpty() }?.decodeToString()?.let { JSONTokener(it).nextValue() }
    }

    /**
     * Calls a server function by name with data as the POST body; the result's shape depends on
     * the function.
     */
    fun rpc(name: String, data: JSONObject = JSONObject()): Any? =
        request("/rest/v1/rpc/$name", "POST", data = data)

    /**
     * Requires a user id and an access token, stores an absolute expiry, then persists and adopts
     * the session. For example, expires_in 3600 received at epoch second 1000 gives local_expiry
     * 4600; a missing expires_in counts as 3600.
     */
    private fun installAuth(value: JSONObject) {
        require((value.optJSONObject("user")?.string("id") != null) && value.string("access_token") != null) {
            "Не удалось получить сессию Vova ID"
        }
        value.put("local_expiry", Instant.now().epochSecond + value.optLong("expires_in", 3600))
        vault.write("session", value.toString())
        session = value
    }

    private fun accessToken(): String {
        val current = session ?: throw IllegalArgumentException("Войдите в аккаунт")
        // Refreshes once under 60 seconds remain, so with local_expiry 4600 the refresh happens
        // after second 4540. The refresh call is unauthenticated and so does not come back here.
        if (current.optLong("local_expiry") < Instant.now().epochSecond + 60) {
            val refreshed = request(
                "/auth/v1/token",
                "POST",
                params = mapOf("grant_type" to "refresh_token"),
                data = json("refresh_token" to current.getString("refresh_token")),
                auth = false
            ) as JSONObject
            installAuth(refreshed)
        }
        return session!!.getString("access_token")
    }

    /**
     * Loads the stored session and re-enters. A 400, 401 or 403 means the session is rejected, so
     * local state is wiped and null is returned. Other errors propagate and leave the session in
     * place.
     */
    fun restore(): Person? {
        val raw = vault.read("session") ?: return null
        session = JSONObject(raw)
        return try { enter() } catch (error: ApiError) {
            if (error.status == 400 || error.status == 401 || error.status == 403) {
                clearSession()
                null
            } else throw error
        }
    }

    /**
     * Only an ApiError from the token call becomes a Failure; network errors and any error from
     * enter propagate.
     */
    fun signIn(email: String, password: String): AuthResult {
        val value = try {
            request("/auth/v1/token", "POST", mapOf("grant_type" to "password"), json(
                "email" to email.trim(),
                "password" to password
            ), auth = false) as JSONObject
        } catch (error: ApiError) {
            return AuthResult.Failure(error)
        }
        installAuth(value)
        return AuthResult.Session(enter())
    }

    fun signUp(name: String, username: String, email: String, password: String): AuthResult {
        val nick = username.trim().lowercase()
        require(Regex("[a-z0-9_]{3,20}").matches(nick)) { "Ник должен содержать 3–20 букв, цифр или подчёркиваний" }
        require(name.isNotBlank() && password.length >= 6) { "Введите имя и пароль длиной от 6 символов" }
        val value = request("/auth/v1/signup", "POST", data = json(
            "email" to email.trim(),
            "password" to password,
            "data" to json("name" to name.trim(), "username" to nick)
        ), auth = false) as JSONObject
        // No access token in the signup reply means the account still awaits email confirmation.
        if (value.string("access_token") == null) return AuthResult.Confirm
        installAuth(value)
        return AuthResult.Session(enter())
    }

    fun recover(email: String) {
        request("/auth/v1/recover", "POST", data = json("email" to email.trim()), auth = false)
    }

    fun resend(email: String) {
        request("/auth/v1/resend", "POST", data = json("email" to email.trim(), "type" to "signup"), auth = false)
    }

    /**
     * Verifies the code or link as an email confirmation, then adopts the returned session.
     */
    fun confirmEmail(email: String, input: String): Person {
        installAuth(verifyEmail(email, input, false))
        return enter()
    }

    fun finishRecovery(email: String, input: String, password: String): Person {
        require(password.length >= 8) { "Пароль должен содержать не меньше 8 символов" }
        // The key joins the lowercased email and the trimmed input, so entering the same code
        // again reuses the verified session instead of verifying twice.
        val key = "${email.trim().lowercase()}\n${input.trim()}"
        val confirmed = recoverySession?.takeIf { it.first == key }?.second
            ?: verifyEmail(email, input, true).also { recoverySession = key to it }
        try {
            // The password change is authorized with the recovery token alone, leaving any stored
            // session untouched.
            raw(
                "/auth/v1/user",
                "PUT",
                data = json("password" to password).toString().toByteArray(),
                auth = false,
                userToken = confirmed.getString("access_token")
            )
        } catch (error: ApiError) {
            // A rejected recovery token is dropped so the next attempt verifies again; other
            // errors keep it for a retry.
            if (error.status == 401 || error.status == 403) recoverySession = null
            throw error
        }
        recoverySession = null
        // After the change, a normal password sign-in with the new password creates the stored
        // session.
        val value = request("/auth/v1/token", "POST", mapOf("grant_type" to "password"), json(
            "email" to email.trim(),
            "password" to password
        ), auth = false) as JSONObject
        installAuth(value)
        return enter()
    }

    private fun verifyEmail(email: String, token: String, recovery: Boolean): JSONObject {
        val value = request(
            "/auth/v1/verify",
            "POST",
            data = emailVerificationPayload(
                email,
                token,
                if (recovery) "recovery" else "email"
            ),
            auth = false
        ) as JSONObject
        // The verified user's email must match the typed one, ignoring case and surrounding
        // spaces, so a link issued for another address is refused.
        val confirmed = value.optJSONObject("user")?.string("email")
            ?.equals(email.trim(), ignoreCase = true) == true
        require(confirmed) { "Письмо выписано для другого адреса" }
        return value
    }

    /**
     * Wipes the stored and in-memory session state but keeps the per-user identity entry in the
     * vault, so the same user's keys load again at the next sign-in.
     */
    private fun clearSession() {
        vault.write("session", null)
        session = null
        profile = null
        identities = emptyList()
        groups = JSONObject()
        callKeys = emptyMap()
    }

    fun logout() {
        // Server logout failures are ignored so the local sign-out always completes.
        runCatching { request("/auth/v1/logout", "POST", mapOf("scope" to "local")) }
        clearSession()
    }

    fun deleteAccount() {
        request("/functions/v1/delete-account", "POST")
        // The local identity entry is removed here, after the server call succeeds.
        userId?.let { vault.write("identity-$it", null) }
        clearSession()
    }

    fun changePassword(current: String, next: String) {
        require(next.length >= 8) { "Новый пароль должен содержать не меньше 8 символов" }
        val email = session?.optJSONObject("user")?.string("email")
            ?: throw IllegalStateException("Войдите в аккаунт")
        // Signing in with the current password both checks it and installs a fresh session, whose
        // token then authorizes the password update.
        val value = request("/auth/v1/token", "POST", mapOf("grant_type" to "password"), json(
            "email" to email,
            "password" to current
        ), auth = false) as JSONObject
        installAuth(value)
        request("/auth/v1/user", "PUT", data = json("password" to next))
    }

    private fun loadIdentity() {
        // Needs a session. Missing vault data leaves no identities and no group keys.
        val raw = vault.read("identity-${userId!!}")
        val value = raw?.let(::JSONObject)
        val encoded = (value?.optJSONArray("ids") ?: JSONArray())
        identities = (0 until encoded.length()).map { unb64(encoded.getString(it)) }
        groups = value?.optJSONObject("groups") ?: JSONObject()
    }

    private fun identityPayload(): JSONObject =
        json("ids" to JSONArray(identities.map { b64(it) }), "groups" to groups)

    private fun saveIdentity() {
        vault.write("identity-${userId!!}", identityPayload().toString())
    }

    /**
     * Loads local keys and the profile, publishes a public key when the profile has none, then
     * reorders identities so the one matching the profile comes first.
     */
    private fun enter(): Person {
        loadIdentity()
        profile = getPerson(userId!!)
        if (profile!!.publicKey == null) {
            // A new identity is created and saved only when none exist locally.
            if (identities.isEmpty()) {
                identities = listOf(WireCrypto.randomBytes())
                saveIdentity()
            }
            val uid = userId!!
            // The is.null filter applies the update only while the profile still has no key, so a
            // key published from elsewhere is not overwritten. The profile is then reread to see
            // which key is stored.
            request("/rest/v1/profiles", "PATCH", mapOf(
                "id" to "eq.$uid",
                "public_key" to "is.null"
            ), json("public_key" to b64(WireCrypto.publicKey(identities.first()))))
            profile = getPerson(userId!!)
        }
        // For example, identities A, B, C with the profile key matching C give index 2 and the
        // order C, A, B. An index of 0, or no match, leaves the list unchanged.
        val index = identities.indexOfFirst { b64(WireCrypto.publicKey(it)) == profile!!.publicKey }
        if (index > 0) {
            identities = listOf(identities[index]) + identities.filterIndexed { current, _ -> current != index }
            saveIdentity()
        }
        return profile!!
    }

    /**
     * The password chars are zeroed once the backup is built, even if building fails. The upsert
     * on user_id keeps one backup row per user.
     */
    fun saveBackup(password: String) {
        require(password.length >= 8 && identities.isNotEmpty()) { "Нужен ключ и пароль от 8 символов" }
        val chars = password.toCharArray()
        val body = try { WireCrypto.makeBackup(identityPayload(), chars) } finally { chars.fill('\u0000') }
        body.put("user_id", userId!!)
        body.put("updated_at", Instant.now().toString())
        request("/rest/v1/key_backups", "POST", mapOf("on_conflict" to "user_id"), body,
            prefer = "resolution=merge-duplicates")
    }

    fun restoreBackup(password: String): Person {
        val uid = userId!!
        val rows = request("/rest/v1/key_backups", params = mapOf(
            "user_id" to "eq.$uid",
            "select" to "salt,body",
            "limit" to "1"
        )) as JSONArray
        val row = rows.optJSONObject(0) ?: throw IllegalStateException("Резервной копии нет")
        val chars = password.toCharArray()
        // Any restore failure is reported as a wrong password or a damaged backup, with the cause
        // attached.
        val value = try { WireCrypto.restoreBackup(row, chars) }
            catch (error: Exception) { throw IllegalArgumentException("Неверный пароль или повреждённая резервная копия", error) }
        finally { chars.fill('\u0000') }
        val ids = value.getJSONArray("ids")
        val loaded = (0 until ids.length()).map {
            // Every restored key must be 32 bytes, otherwise the whole restore fails.
            unb64(ids.getString(it)).also { key -> require(key.size == 32) }
        }
        require(loaded.isNotEmpty()) { "В резервной копии нет ключей" }
        // Restored keys go before existing ones, duplicates are dropped by their encoding, and at
        // most 12 are kept; enter then moves the key matching the profile to the front.
        val deduped = (loaded + identities).distinctBy { b64(it) }
        identities = deduped.take(12)
        val loadedGroups = value.getJSONObject("groups")
        val keys = loadedGroups.keys()
        // Restored group keys are merged into the current ones, replacing any stored key for the
        // same chat.
        while (keys.hasNext()) {
            val key = keys.next()
            groups.put(key, loadedGroups.getString(key))
        }
        saveIdentity()
        return enter()
    }

    /**
     * Accepts both camelCase and snake_case field names. A blank or missing name falls back to the
     * username.
     */
    private fun JSONObject.person(): Person = Person(
        id = getString("id"),
        name = string("name")?.takeIf { it.isNotBlank() } ?: optString("username"),
        username = optString("username"),
        avatar = string("avatarUrl") ?: string("avatar_url"),
        publicKey = string("publicKey") ?: string("public_key"),
        verified = optBoolean("verified")
    )

    private fun getPerson(id: String): Person {
        val rows = request("/rest/v1/profiles", params = mapOf(
            "select" to "id,name,username,avatar_url,public_key,verified",
            "id" to "eq.$id",
            "limit" to "1"
        )) as JSONArray
        // An empty result throws, so callers get either a real profile row or an exception.
        return rows.optJSONObject(0)?.person() ?: throw IllegalStateException("Профиль ещё не создан")
    }

    fun searchPeople(query: String): List<Person> {
        // Strips a leading @, caps the length at 80, and keeps only letters, digits, spaces,
        // underscores and hyphens, so the term embedded in the or filter carries no commas, dots
        // or parentheses.
        val term = query.trim().trimStart('@').take(80)
            .filter { it.isLetterOrDigit() || it == ' ' || it == '_' || it == '-' }
        // Terms shorter than two characters skip the request and return nothing.
        if (term.length < 2) return emptyList()
        val rows = request("/rest/v1/profiles", params = mapOf(
            "select" to "id,name,username,avatar_url,public_key,verified",
            "or" to "(username.ilike.*$term*,name.ilike.*$term*)",
            "limit" to "30"
        )) as JSONArray
        // The signed-in user is removed from the results.
        return rows.objects().map { it.person() }.filter { it.id != userId }
    }

    fun updateProfile(name: String, username: String): Person {
        val nick = username.trim().lowercase()
        require(Regex("[a-z0-9_]{3,20}").matches(nick) && name.isNotBlank()) { "Проверьте имя и ник" }
        request("/rest/v1/profiles", "PATCH", mapOf("id" to "eq.${userId!!}"), json("name" to name.trim(), "username" to nick))
        return getPerson(userId!!).also { profile = it }
    }

    fun updateAvatar(jpeg: ByteArray): Person {
        // Photos over 2 MB are refused before upload. Each upload gets a fresh random file name
        // under the user's folder, and the profile is then pointed at its public URL.
        require(jpeg.size <= 2 * 1024 * 1024) { "Фото профиля слишком большое" }
        val uid = userId ?: throw IllegalStateException("Войдите в аккаунт")
        val path = "$uid/avatar-${UUID.randomUUID()}.jpg"
        raw("/storage/v1/object/avatars/$path", "POST", data = jpeg, contentType = "image/jpeg")
        val url = "${BuildConfig.SERVER_URL}/storage/v1/object/public/avatars/$path"
        request("/rest/v1/profiles", "PATCH", mapOf("id" to "eq.$uid"), json("avatar_url" to url))
        return getPerson(uid).also { profile = it }
    }

    /**
     * Resolves a chat's key from the published open key first, then a locally stored key, then the
     * sealed key opened with any local identity. A stored value that fails base64 decoding falls
     * through to the sealed key, and null means no key was found.
     */
    private fun groupKey(chat: Chat): ByteArray? {
        val stored = chat.openKey ?: groups.string(chat.id)
        if (stored != null) runCatching { unb64(stored) }.getOrNull()?.let { return it }
        return chat.sealedKey?.let { WireCrypto.openSealed(it, identities) }
    }

    fun chats(): List<Chat> {
        // Each row becomes a Chat whose preview is decrypted from the last message with that
        // chat's key.
        val rows = (rpc("my_chats") as JSONArray).objects()
        return rows.map { value ->
            val peer = value.optJSONObject("peer")?.person()
            val last = value.optJSONObject("last")
            // Posting is allowed in every non-channel chat and, in channels, only for admins.
            // Unread is never negative, and the peer's read time is only taken for chats with a
            // peer.
            val baseChat = Chat(
                id = value.getString("id"),
                title = value.string("name") ?: (peer?.name ?: ""),
                peer = peer,
                type = value.optString("type", "private"),
                unread = value.optInt("unread").coerceAtLeast(0),
                time = last?.string("createdAt"),
                openKey = value.string("openKey"),
                sealedKey = value.string("sealedKey"),
                canPost = value.optString("type", "private") != "channel" || value.optString("role") == "admin",
                members = value.optInt("memberCount"),
                peerReadAt = peer?.let { value.optJSONObject("peer")?.string("lastReadAt") }
            )
            val open = if (last != null && last.string("body") != null) {
                WireCrypto.openMessage(last.string("body")!!, baseChat.id, identities, groupKey(baseChat))
            } else null
            // The preview is a placeholder when there are no messages and empty when the last
            // message cannot be opened. Otherwise it is the formatted text, or empty for an album,
            // or the single file's name.
            baseChat.copy(preview = when {
                last == null -> "Нет сообщений"
                open == null -> ""
                else -> open.string("text")?.takeIf { it.isNotBlank() }?.let(MessageFormat::preview)
                    ?: if (open.optJSONArray("album") != null) ""
                    else open.optJSONObject("file")?.string("name") ?: ""
            })
        }
    }

    /**
     * Starts or reuses a direct chat on the server, then returns its full entry from the chat
     * list, or a minimal Chat when the list does not contain it yet.
     */
    fun startChat(peer: Person): Chat {
        val id = rpc("start_dm", json("other" to peer.id)) as String
        return chats().firstOrNull { it.id == id }
            ?: Chat(id, peer.name, peer)
    }

    fun createGroup(name: String, type: String, isPublic: Boolean, username: String): Pair<Chat, String?> {
        require(name.isNotBlank()) { "Введите название" }
        require(canEncrypt) { "Сначала восстановите ключ шифрования" }
        // Public groups publish the random key as open_key. Private ones store it sealed to the
        // creator's own public key and get a 12-byte random invite, of which only the hash goes to
        // the server.
        val key = WireCrypto.randomBytes()
        val invite = if (isPublic) null else b64Url(WireCrypto.randomBytes(12))
        val id = rpc("create_group", json(
            "p_name" to name.trim(),
            "p_type" to type,
            "p_public" to isPublic,
            "p_username" to username.trim().ifBlank { null },
            "p_invite_hash" to invite?.let(WireCrypto::hash),
            "p_open_key" to if (isPublic) b64(key) else null,
            "p_sealed_key" to if (isPublic) null else WireCrypto.sealFor(key, profile!!.publicKey!!)
        )) as String
        // The key is also kept locally so this device can read the group right away.
        groups.put(id, b64(key)); saveIdentity()
        val chat = chats().first { it.id == id }
        // For private groups, the invite string carries the invite code followed, after a dot, by
        // the group key in URL-safe base64.
        return chat to if (invite == null) null else "vova-invite:$invite.${b64Url(key)}"
    }

    fun join(query: String): Chat {
        val clean = query.trim()
        // Keeps the text after the last slash, then after the last colon, so links, prefixed codes
        // and bare codes all reduce to the code; for example, a prefixed invite reduces to
        // "abc.KEY", which splits into "abc" and "KEY".
        val part = clean.substringAfterLast('/').substringAfterLast(':')
        val items = part.split('.', limit = 2)
        // The part after the first dot counts as a key only when it decodes to exactly 32 bytes.
        // In that case only the code before the dot is sent; otherwise the whole part is sent as
        // the query.
        val localKey = items.getOrNull(1)?.let { code -> runCatching { unb64Url(code) }.getOrNull() }?.takeIf { it.size == 32 }
        val id = rpc("join_chat", json("p_query" to if (localKey == null) part else items.first())) as String
        localKey?.let { groups.put(id, b64(it)); saveIdentity() }
        return chats().first { it.id == id }
    }

    /**
     * An album takes precedence over a single file. When the body cannot be opened, the message
     * has empty text and is marked encrypted.
     */
    private fun JSONObject.decode(chat: Chat, key: ByteArray?, reactions: Map<String, Set<String>> = emptyMap()): Message {
        val open = WireCrypto.openMessage(getString("body"), chat.id, identities, key)
        val attachments = open?.optJSONArray("album")?.objects()?.map { Media.read(it) }
            ?: listOfNotNull(open?.optJSONObject("file")?.let { Media.read(it) })
        return Message(
            id = getString("id"),
            author = getString("sender_id"),
            body = open?.string("text") ?: "",
            time = getString("created_at"),
            attachments = attachments,
            edited = string("edited_at") != null,
            reactions = reactions,
            encrypted = open == null
        )
    }

    fun messages(chat: Chat): List<Message> {
        val key = groupKey(chat)
        // Fetches the newest 400 messages, with ties in time broken by id, then reverses them so
        // the list runs from oldest to newest.
        val rows = request("/rest/v1/messages", params = mapOf(
            "select" to "id,sender_id,created_at,edited_at,body",
            "chat_id" to "eq.${chat.id}",
            "order" to "created_at.desc,id.desc",
            "limit" to "400"
        )) as JSONArray
        // If reactions fail to load, messages are shown without reactions instead of failing the
        // whole call.
        val reactions = runCatching {
            (request("/rest/v1/message_reactions", params = mapOf(
                "select" to "message_id,user_id,emoji",
                "chat_id" to "eq.${chat.id}"
            )) as JSONArray).objects()
        }.getOrDefault(emptyList())
        val byMessage = reactions.groupBy { it.getString("message_id") }
        // Each reaction's emoji is decrypted like a message body. Reactions that cannot be opened
        // are dropped, and the rest are grouped per message into emoji to user ids.
        return rows.objects().asReversed().map { row ->
            val perMessage = byMessage[row.getString("id")].orEmpty().mapNotNull { reaction ->
                WireCrypto.openMessage(reaction.getString("emoji"), chat.id, identities, key)
                    ?.string("text")?.let { it to reaction.getString("user_id") }
            }.groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }
            row.decode(chat, key, perMessage)
        }
    }

    fun markRead(chat: Chat, through: String) {
        // The lt filter updates the read marker only when the stored value is earlier than
        // through, so it only moves forward.
        request("/rest/v1/chat_members", "PATCH", mapOf(
            "chat_id" to "eq.${chat.id}",
            "user_id" to "eq.${userId!!}",
            "last_read_at" to "lt.$through"
        ), json("last_read_at" to through))
    }

    /**
     * For private chats, the peer's public key is fetched fresh instead of taken from the chat
     * object, and sending fails if the peer has none. Other chats seal with the group key.
     */
    private fun envelope(chat: Chat, payload: JSONObject): String {
        require(canEncrypt) { "Для отправки восстановите действующий ключ шифрования" }
        val peerKey = if (chat.type == "private") {
            getPerson(requireNotNull(chat.peer).id).publicKey ?: throw IllegalStateException("У собеседника пока нет ключа шифрования")
        } else null
        return WireCrypto.sealMessage(payload, chat.id, identities.first(), peerKey, groupKey(chat))
    }

    fun send(chat: Chat, text: String, uploads: List<Upload> = emptyList(), existing: List<Media> = emptyList()) {
        val clean = text.trim()
        require(clean.isNotEmpty() || uploads.isNotEmpty() || existing.isNotEmpty()) { "Введите сообщение" }
        require(canEncrypt) { "Для отправки восстановите действующий ключ шифрования" }
        // At most 12 attachments in total, and each new upload is at most 30 MB.
        require(uploads.size + existing.size <= 12) { "Слишком много вложений" }
        val media = existing + uploads.map { upload ->
            require(upload.bytes.size <= 30 * 1024 * 1024) { "Максимальный размер файла — 30 МБ" }
            // Each file is encrypted with its own random key before upload. The key and metadata
            // travel inside the sealed message body, not in storage.
            val mediaKey = WireCrypto.randomBytes()
            val path = "${chat.id}/${UUID.randomUUID()}.bin"
            raw("/storage/v1/object/chat-media/$path", "POST", data = WireCrypto.seal(upload.bytes, mediaKey),
                contentType = "application/octet-stream")
            Media(path, b64(mediaKey), upload.extension, upload.bytes.size, upload.name)
        }
        // The first media item is always written as file, and album is added only for two or more
        // items, which is how decode reads them back.
        val body = json(
            "text" to clean.takeIf { it.isNotBlank() },
            "file" to media.firstOrNull()?.json(),
            "album" to if (media.size > 1) JSONArray(media.map(Media::json)) else null
        )
        request("/rest/v1/messages", "POST", data = json("chat_id" to chat.id, "body" to envelope(chat, body)))
    }

    fun download(media: Media): ByteArray {
        // Only paths made of two 36-character hex-and-hyphen segments ending in .bin are fetched,
        // and media mode raises the size limit in raw.
        require(Regex("[0-9a-f-]{36}/[0-9a-f-]{36}\\.bin").matches(media.path)) { "Недопустимая ссылка на вложение" }
        val bytes = raw("/storage/v1/object/authenticated/chat-media/${media.path}", "GET", media = true)
        return WireCrypto.open(bytes, unb64(media.key))
    }

    fun edit(chat: Chat, message: Message, text: String) {
        // Only the author can edit, and only a message that was decrypted, because its attachments
        // are re-sealed from the decoded list.
        require(message.author == userId && !message.encrypted && text.isNotBlank())
        val old = message.attachments
        val body = json(
            "text" to text.trim(),
            "file" to old.firstOrNull()?.json(),
            "album" to if (old.size > 1) JSONArray(old.map(Media::json)) else null
        )
        // Filtering on id, chat and sender together means the row changes only if this user sent
        // it in this chat.
        request("/rest/v1/messages", "PATCH", mapOf(
            "id" to "eq.${message.id}",
            "chat_id" to "eq.${chat.id}",
            "sender_id" to "eq.${userId!!}"
        ), json(
            "body" to envelope(chat, body),
            "edited_at" to Instant.now().toString()
        ))
    }

    /**
     * Deletes only when the id, the chat and the sender all match the signed-in user.
     */
    fun delete(chat: Chat, message: Message) {
        request("/rest/v1/messages", "DELETE", mapOf(
            "id" to "eq.${message.id}",
            "chat_id" to "eq.${chat.id}",
            "sender_id" to "eq.${userId!!}"
        ))
    }

    fun react(chat: Chat, message: Message, emoji: String) {
        val uid = userId!!
        // This works as a toggle: if this user already has this emoji on the message, the user's
        // reaction row for that message is deleted.
        if (message.reactions[emoji]?.contains(uid) == true) {
            request("/rest/v1/message_reactions", "DELETE", mapOf(
                "message_id" to "eq.${message.id}",
                "user_id" to "eq.$uid"
            ))
            return
        }
        val body = json(
            "message_id" to message.id,
            "chat_id" to chat.id,
            "user_id" to uid,
            "emoji" to envelope(chat, json("text" to emoji))
        )
        // The upsert on message and user keeps one reaction per user per message, replacing an
        // earlier emoji.
        request("/rest/v1/message_reactions", "POST", mapOf("on_conflict" to "message_id,user_id"), body,
            prefer = "resolution=merge-duplicates")
    }

    fun signOutOthers() {
        // Ends this user's other sessions and keeps the current one.
        request("/auth/v1/logout", "POST", mapOf("scope" to "others"))
    }

    fun hasVerifiedFactor(): Boolean {
        val user = request("/auth/v1/user") as JSONObject
        // True when any factor has status verified; a missing factor list counts as none.
        return user.optJSONArray("factors")?.objects()?.any { it.optString("status") == "verified" } == true
    }

    fun plans(): List<String> =
        (request("/rest/v1/plans", params = mapOf(
            "select" to "title,price_month,credits_month",
            "active" to "eq.true",
            "order" to "sort"
        )) as JSONArray).objects().map { "${it.optString("title")}${it.optInt("credits_month")} кредитов" }

    /**
     * Returns null unless signed in with a first identity that matches the profile key. It covers
     * up to 80 private chats whose peer has a public key. A cached key is reused while both public
     * keys are unchanged and derived otherwise, and chats whose derivation fails are skipped.
     */
    fun callAccess(chats: List<Chat>): CallAccess? {
        val uid = userId ?: return null
        val myIdentity = identities.firstOrNull() ?: return null
        if (b64(WireCrypto.publicKey(myIdentity)) != profile?.publicKey) return null

        val keys = mutableMapOf<String, Pair<String, ByteArray>>()
        val rooms = chats
            .asSequence()
            .filter { it.type == "private" && it.peer?.publicKey != null }
            .take(80)
            .mapNotNull { chat ->
                val peerPublicKey = chat.peer?.publicKey ?: return@mapNotNull null
                val signature = "${b64(WireCrypto.publicKey(myIdentity))}:$peerPublicKey"
                val key = callKeys[chat.id]
                    ?.takeIf { it.first == signature }
                    ?.second
                    ?: runCatching { WireCrypto.callKey(myIdentity, peerPublicKey, chat.id) }
                        .getOrNull()
                    ?: return@mapNotNull null

                keys[chat.id] = signature to key
                CallRoom(chat = chat, key = key)
            }
            .toList()
        // The cache is replaced with this run's keys, so chats left out this time lose their
        // cached entry.
        callKeys = keys
        // accessToken refreshes when under 60 seconds remain, so the handed-over token is not
        // about to expire.
        return CallAccess(selfId = uid, accessToken = accessToken(), rooms = rooms)
    }

    fun leave(chat: Chat) {
        rpc("leave_chat", json("p_chat" to chat.id))
    }

    fun block(peer: Person) {
        // Ignoring duplicates makes blocking the same person twice a no-op.
        request("/rest/v1/blocks", "POST", mapOf("on_conflict" to "blocker_id,blocked_id"), json(
            "blocker_id" to userId!!,
            "blocked_id" to peer.id
        ), prefer = "resolution=ignore-duplicates")
    }

    fun unblock(peer: Person) {
        request("/rest/v1/blocks", "DELETE", mapOf(
            "blocker_id" to "eq.${userId!!}",
            "blocked_id" to "eq.${peer.id}"
        ))
    }

    fun blocked(): List<Person> {
        // Each row embeds the blocked person's profile through the blocked_id foreign key, and
        // rows without it are skipped.
        val rows = request("/rest/v1/blocks", params = mapOf(
            "blocker_id" to "eq.${userId!!}",
            "select" to "blocked:profiles!blocks_blocked_id_fkey(id,name,username,avatar_url,public_key,verified)"
        )) as JSONArray
        return rows.objects().mapNotNull { it.optJSONObject("blocked")?.person() }
    }

    fun attachSupportPhoto(ticket: String, jpeg: ByteArray) {
        // The ticket must be 32 lowercase hex characters. The file is uploaded first, then
        // attached with an empty name.
        require(Regex("[0-9a-f]{32}").matches(ticket))
        val path = "$ticket/${UUID.randomUUID().toString().replace("-", "")}.jpg"
        raw("/storage/v1/object/support/$path", "POST", data = jpeg, contentType = "image/jpeg")
        rpc("support_attach", json(
            "p_token" to ticket,
            "p_files" to JSONArray(listOf(json("path" to path, "name" to "")))
        ))
    }

    fun creditBalance(): CreditBalance {
        val row = rpc("my_credits") as JSONObject
        val subscription = row.optJSONObject("plan")
        val planId = subscription?.string("plan_id")
        // The plan lookup is optional: an IOException leaves the plan null, and the title then
        // falls back to the upper-cased plan id.
        val plan = if (planId != null) {
            try {
                (request("/rest/v1/plans", params = mapOf(
                    "select" to "title,credits_month",
                    "id" to "eq.$planId",
                    "limit" to "1"
                )) as? JSONArray)?.optJSONObject(0)
            } catch (error: IOException) {
                null
            }
        } else null
        // The title is empty for a custom plan; otherwise it is the plan's title, the upper-cased
        // id, or a no-subscription label. The total is the subscription's credits, falling back to
        // the extra credits.
        return CreditBalance(
            title = if (planId == "custom") "" else plan?.string("title")
                ?: planId?.uppercase() ?: "Без подписки",
            total = subscription?.optInt("credits", row.optInt("extra")) ?: row.optInt("extra"),
            extra = row.optInt("extra"),
            monthly = plan?.optInt("credits_month")?.takeIf { it > 0 },
            resetAt = subscription?.string("reset_at")?.let(::date)
        )
    }

    fun pendingReports(): List<AdminReport> {
        // Only verified profiles may list reports; anyone else gets an IllegalStateException.
        check(profile?.verified == true)
        val rows = request("/rest/v1/reports", params = mapOf(
            "select" to "id,reason,excerpt,reporter:profiles!reports_reporter_id_fkey(id,name,username,avatar_url,public_key,verified),target:profiles!reports_target_id_fkey(id,name,username,avatar_url,public_key,verified)",
            "status" to "eq.pending",
            "order" to "created_at.desc",
            "limit" to "200"
        )) as JSONArray
        // Reports missing either profile are left out.
        return rows.objects().mapNotNull { row ->
            val reporter = row.optJSONObject("reporter")?.person() ?: return@mapNotNull null
            val target = row.optJSONObject("target")?.person() ?: return@mapNotNull null
            AdminReport(
                id = row.getString("id"),
                reason = row.optString("reason"),
                reporter = reporter,
                target = target,
                excerpt = row.optJSONArray("excerpt")?.objects()?.map { it.optString("text").ifBlank { "" } }.orEmpty()
            )
        }
    }

    fun resolveReport(id: String, approved: Boolean) {
        check(profile?.verified == true)
        // The id must be a canonical UUID: parsing it and printing it back must give the same
        // text, ignoring case.
        require(UUID.fromString(id).toString().equals(id, ignoreCase = true))
        val body = json("status" to if (approved) "approved" else "rejected")
        // Only pending reports change, and the changed rows are returned, so their count shows
        // whether this call made the update.
        val rows = request("/rest/v1/reports", "PATCH", mapOf(
            "id" to "eq.$id",
            "status" to "eq.pending",
            "select" to "id"
        ), body, prefer = "return=representation") as? JSONArray
        check(rows?.length() == 1) { "Жалоба уже обработана или доступ запрещён" }
    }

    fun report(chat: Chat, reason: String) {
        val peer = requireNotNull(chat.peer)
        request("/rest/v1/reports", "POST", data = json(
            "reporter_id" to userId!!,
            "target_id" to peer.id,
            "chat_id" to chat.id,
            "reason" to reason,
            "excerpt" to JSONArray()
        ))
        // Reporting also blocks the peer, and the excerpt is sent empty.
        block(peer)
    }
}
