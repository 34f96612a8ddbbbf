/*
 * Encodes and parses the text conventions inside message bodies: an optional [ttl:N] prefix, an
 * optional quoted first line, and tagged payloads for voice, circles, polls, notes, pins and guard
 * text. split strips the first two layers and the other readers work on what remains, so the ttl
 * prefix must come before the quote line. It also flags likely scam texts by phrase patterns.
 */
package com.ixviria.messenger

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object MessageFormat {
    /**
     * Anchored only at the start, so it finds the prefix at the front of any body.
     */
    private val ttl = Regex("^\\[ttl:(\\d+)]")
    private val audio = Regex("^\\[voice:(\\d+)]$")
    private val circle = Regex("^\\[circle:(\\d+)]$")
    private val scamSignal = Regex("код из смс|смс[- ]?код|одноразов[а-яё]* код|назов[а-яё]* код|продиктуй код|сообщ[а-яё]* код|служб[а-яё]* безопасност|сотрудник[а-яё]* банка|госуслуг|безопасн[а-яё]* сч[её]т|сч[её]т заблокирован|карт[а-яё]* заблокирован|номер карты|\\bcvv\\b|ваш выигрыш|вы выиграл[а-яё]*|инвестиц[а-яё]* без риск|срочно перевед[а-яё]*|перевед[а-яё]* деньги", RegexOption.IGNORE_CASE)
    private val link = Regex("https?://\\S+", RegexOption.IGNORE_CASE)
    private val urgency = Regex("войди|перейди|оплат|подтверд|срочно|сейчас же|успей", RegexOption.IGNORE_CASE)
    /**
     * Six markers, matching the six-option cap in poll.
     */
    val votes = listOf("1️⃣", "2️⃣", "3️⃣", "4️⃣", "5️⃣", "6️⃣")

    // Drops the ttl prefix and separates an optional "» name: quote" first line from the text.
    fun split(raw: String): Pair<String?, String> {
        val body = raw.replaceFirst(ttl, "")
        val separator = body.indexOf('\n')
        // A quote needs a non-empty name part and some text after the newline. For example, "» me:
        // hi\nok" gives quote "me: hi" and text "ok", while "» \nok" and "» me: hi\n" give no
        // quote.
        if (!body.startsWith("» ") || separator <= 2 || separator >= body.lastIndex) {
            return null to body
        }
        return body.substring(2, separator) to body.substring(separator + 1)
    }

    fun looksLikeScam(raw: String): Boolean {
        val text = split(raw).second
        // Texts under 12 characters are never flagged. Otherwise, either a listed phrase alone or
        // a link together with an urgency word flags the text.
        if (text.length < 12) return false
        return scamSignal.containsMatchIn(text) ||
            (link.containsMatchIn(text) && urgency.containsMatchIn(text))
    }

    fun withQuote(name: String, original: String, reply: String): String {
        // Newlines become spaces so the quote stays on the single line split expects, and the
        // quoted preview is cut to 60 characters plus an ellipsis.
        val quoted = preview(original).replace('\n', ' ')
        val clean = name.replace('\n', ' ')
        return "» $clean: ${quoted.take(60)}${if (quoted.length > 60) "…" else ""}\n$reply"
    }

    fun withTtl(text: String, seconds: Int): String = if (seconds > 0) "[ttl:$seconds]$text" else text

    fun expired(message: Message, now: Instant): Boolean {
        // Only a positive ttl and a parseable time can expire a message, and the ttl is capped at
        // 365 days. For example, ttl 60 on a message sent at 12:00:00 expires after 12:01:00.
        val seconds = ttl.find(message.body)?.groupValues?.getOrNull(1)?.toLongOrNull()?.takeIf { it > 0 } ?: return false
        val time = date(message.time) ?: return false
        return now.isAfter(time.plusSeconds(seconds.coerceAtMost(31_536_000)))
    }

    fun voiceSeconds(raw: String): Int? = audio.matchEntire(split(raw).second)?.groupValues?.getOrNull(1)?.toIntOrNull()

    fun videoSeconds(raw: String): Int? = circle.matchEntire(split(raw).second)?.groupValues?.getOrNull(1)?.toIntOrNull()

    fun preview(raw: String): String {
        val text = split(raw).second
        return when {
            voiceSeconds(text) != null -> "🎤 Голосовое сообщение"
            videoSeconds(text) != null -> "📹 Видеосообщение"
            text.startsWith("[poll]") -> "📊 Опрос"
            text.startsWith("[note]") -> "📝 Совместная заметка"
            text.startsWith("[pinned]") -> "📌 Закреплено"
            text.startsWith("[guard]") -> text.removePrefix("[guard]").trim()
            else -> text
        }
    }

    data class Poll(val question: String, val options: List<String>, val closesAt: Long) {
        /**
         * A closesAt of 0 means the poll never closes.
         */
        val closed: Boolean get() = closesAt > 0 && System.currentTimeMillis() >= closesAt
    }

    fun poll(raw: String): Poll? {
        val body = split(raw).second
        if (!body.startsWith("[poll]")) return null
        return runCatching {
            val json = JSONObject(body.removePrefix("[poll]"))
            val array = json.getJSONArray("opts")
            // At most six options are read and a missing closeAt gives 0. Any malformed JSON makes
            // the whole result null.
            Poll(json.getString("q"), (0 until array.length().coerceAtMost(6)).map(array::getString), json.optLong("closeAt"))
        }.getOrNull()
    }

    fun makePoll(question: String, options: List<String>): String =
        "[poll]" + json("q" to question, "opts" to JSONArray(options), "multi" to false)

    fun note(raw: String): String? {
        val body = split(raw).second
        if (!body.startsWith("[note]")) return null
        // Null when the note JSON is malformed or has no text.
        return runCatching { JSONObject(body.removePrefix("[note]")).getString("text") }.getOrNull()
    }
}
