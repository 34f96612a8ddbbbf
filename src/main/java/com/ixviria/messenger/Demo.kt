/*
 * Fixed preview data: a signed-in user, three chats (two direct, one group) and each chat's
 * messages keyed by chat id.
 */
package com.ixviria.messenger

import java.time.Instant

/**
 * Timestamps are computed from Instant.now() when the object first initializes, so they stay fixed
 * relative to first use.
 */
internal object Demo {
    val me = Person("preview", "Максим", "maxim")
    private val alice = Person("alice", "Алиса Королёва", "alisa")
    private val ivan = Person("ivan", "Иван", "ivan")
    /**
     * Each chat's preview text and time match the last message in its list under the same id.
     */
    val chats = listOf(
        Chat("alice", alice.name, alice, unread = 1, preview = "Договорились 👌", time = Instant.now().toString()),
        Chat("ivan", ivan.name, ivan, unread = 1, preview = "Привет! Как дела?", time = Instant.now().minusSeconds(360).toString()),
        Chat("design", "Дизайн-команда", type = "group", preview = "Скинул новые макеты", time = Instant.now().minusSeconds(3600).toString(), members = 3),
    )
    /**
     * Lists run oldest first; an author id equal to the chat id marks the other party.
     */
    val messages = mapOf(
        "alice" to listOf(
            demoMessage("one", "alice", "Привет! Ну как, посмотрел новый дизайн?", 900),
            demoMessage("two", me.id, "Да, стекло получилось очень живое ✨", 780),
            demoMessage("three", me.id, "Особенно панель вкладок и пузыри", 660),
            demoMessage("four", "alice", "Тогда собираем сборку", 300),
            demoMessage("five", "alice", "Договорились 👌", 180),
        ),
        "ivan" to listOf(demoMessage("six", "ivan", "Привет! Как дела?", 360)),
        "design" to listOf(demoMessage("seven", "design", "Скинул новые макеты", 3600)),
    )

    // Message sent the given number of seconds ago.
    private fun demoMessage(id: String, author: String, body: String, seconds: Long) =
        Message(id, author, body, Instant.now().minusSeconds(seconds).toString())
}
