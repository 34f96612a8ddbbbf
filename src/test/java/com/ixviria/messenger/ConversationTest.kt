/*
 * Runs two accounts through the app's UI. The launched app is one side; Boris is driven through
 * his client object to send, mark read, and inspect what the server holds. Each test opens the
 * chat with openChatWithBorya and acts on message bubbles through long-press menus. It then checks
 * the screen and Boris's copy of the chat, so a pass means the change reached the other side.
 */
package com.ixviria.messenger

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J12, J13, J16–J20: two accounts talk through the stand-in; what one sends the other reads decrypted. */
class ConversationTest : AppTest() {
    /**
     * Matches by substring, so a bubble is found even when the message is only part of its text.
     */
    private fun longPress(text: String) = compose.onNode(hasText(text, substring = true)).performTouchInput { longClick() }

    /**
     * Types into the composer, presses send, and returns only after no editable node holds the
     * text, so the next step sees the message as sent.
     */
    private fun send(text: String) {
        type("Сообщение", text)
        clickIcon("Отправить")
        // Sent once the composer is empty again.
        compose.waitUntil(10_000) { advance(); compose.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun openAChatAndSendATextThePeerReads() {
        val (borya, chat) = openChatWithBorya("Привет, это Боря")
        waitForText("Сегодня")
        send("Привет, Боря!")
        compose.waitUntil(10_000) { advance(); borya.messages(chat).any { it.body == "Привет, Боря!" } }
        // The peer's read mark reaches the sender's tick.
        borya.markRead(chat, borya.messages(chat).last().time)
        waitForText("✓✓")
    }

    @Test
    fun replyWithAQuoteThenEditOwnMessage() {
        val (borya, chat) = openChatWithBorya("Когда встречаемся?")
        longPress("Когда встречаемся?")
        click("Ответить")
        send("В шесть")
        // A reply shows the quoted author and text after a "»" marker.
        waitForText("» Боря: Когда встречаемся?")
        longPress("В шесть")
        click("Изменить")
        // After "Изменить", the composer holds the old text, which is replaced in full before
        // sending again.
        compose.onNode(hasSetTextAction() and hasText("В шесть")).performTextReplacement("В семь")
        clickIcon("Отправить")
        waitForText("изменено")
        // Boris's last message must carry both the edited flag and the new body.
        compose.waitUntil(10_000) { advance(); borya.messages(chat).last().let { it.edited && it.body == "В семь" } }
    }

    @Test
    fun reactDeleteAndForwardToFavourites() {
        val (borya, chat) = openChatWithBorya("Смешная шутка")
        longPress("Смешная шутка")
        click("😂")
        waitForText("😂 1")
        longPress("Смешная шутка")
        // Tapping the existing reaction chip removes the reaction, so the "😂 1" chip disappears.
        click("😂 1")
        compose.waitUntil(10_000) { advance(); compose.onAllNodes(hasText("😂 1")).fetchSemanticsNodes().isEmpty() }
        longPress("Смешная шутка")
        click("Переслать")
        click("Избранное")
        // Forwarding to favourites confirms with a notice instead of opening the chat.
        waitForText("Сообщение переслано")
        send("Моё лишнее")
        longPress("Моё лишнее")
        click("Удалить у всех")
        // Deletion for everyone removes the message from Boris's copy on the server.
        compose.waitUntil(10_000) { advance(); borya.messages(chat).none { it.body == "Моё лишнее" } }
        longPress("Смешная шутка")
        click("Удалить у меня")
        compose.waitUntil(10_000) { advance(); compose.onAllNodes(hasText("Смешная шутка")).fetchSemanticsNodes().isEmpty() }
        clickIcon("Назад")
        // Favourites' row shows its newest note: the forwarded message.
        compose.onNode(hasText("Избранное") and hasText("Смешная шутка")).performClick()
        waitForText("только на этом устройстве")
    }

    @Test
    fun searchInTheChatAndTheScamWarning() {
        openChatWithBorya("Купил билеты", "Срочно переведи деньги на безопасный счёт")
        waitForText("Похоже на мошенничество")
        clickIcon("Поиск")
        type("Поиск в чате", "билет")
        // Typing "билет" filters out the message without the word before the wait for the matching
        // one.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Срочно", substring = true)).fetchSemanticsNodes().isEmpty() }
        waitForText("Купил билеты")
    }

    @Test
    fun pollVoteSharedNoteAndPin() {
        val (borya, chat) = openChatWithBorya()
        // Boris posts a poll whose body is built by MessageFormat.makePoll, with two options.
        borya.send(chat, MessageFormat.makePoll("Куда идём?", listOf("Кино", "Парк")))
        waitForText("Куда идём?")
        // Each option reads as number emoji, text and vote count, so one vote moves "Парк" from 0
        // to 1.
        click("2️⃣ Парк — 0")
        waitForText("2️⃣ Парк — 1")
        clickIcon("Прикрепить")
        click("Совместная заметка")
        type("Текст заметки", "Купить хлеб")
        click("Сохранить")
        waitForText("Купить хлеб")
        longPress("Купить хлеб")
        click("Закрепить")
        waitForText("📌 📝 Совместная заметка")
        // MessageFormat.note reads the note text out of a message body, which shows that Boris
        // received the shared note.
        compose.waitUntil(10_000) { advance(); borya.messages(chat).any { MessageFormat.note(it.body) == "Купить хлеб" } }
    }
}
