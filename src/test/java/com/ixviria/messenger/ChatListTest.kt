/*
 * Checks the chat list both through the launched app and through the model directly. It covers
 * decrypted previews, unread badges, a load error with a retry, pinning, muting, folders, the
 * archive, deletion, and global search. UI tests find Compose nodes by their visible text and act
 * on them. Model tests call model methods and poll with eventually until the asynchronous state
 * settles. Waits written as compose.waitUntil call advance() before each check and give up after
 * the stated number of milliseconds.
 */
package com.ixviria.messenger

import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J10, J11 and the global part of J19. */
class ChatListTest : AppTest() {
    /**
     * Matches the whole node text, because hasText defaults to substring = false, so a preview
     * that merely contains the name is not pressed.
     */
    private fun longPress(text: String) = compose.onNode(hasText(text)).performTouchInput { longClick() }

    @Test
    fun theListShowsDecryptedPreviewsUnreadCountsAndNewMessages() {
        val (borya, chat) = chatFromBorya("Привет, это Боря")
        launch()
        waitForText("Привет, это Боря")
        // Boris's single incoming message shows as the unread badge "1".
        compose.onNodeWithText("1").assertExists()
        borya.send(chat, "Ты тут?")
        waitForText("Ты тут?")
        click("Боря")
        waitForText("Привет, это Боря")
        clickIcon("Назад")
        waitForText("Ты тут?")
        // Both messages arrived before the chat was opened, and opening it cleared the count, so
        // neither badge "2" nor badge "1" remains.
        compose.onNodeWithText("2").assertDoesNotExist()
        compose.onNodeWithText("1").assertDoesNotExist()
    }

    @Test
    fun aLoadErrorShowsWithARetry() {
        account("Вова", "vova")
        launch()
        waitForText("Избранное")
        // The backend stops only after the list has loaded, so the error comes from a later load
        // and appears without any further action.
        stopBackend()
        waitForText("Failed to connect")
        restartBackend()
        click("Повторить")
        // Matched by substring so that a longer error line also counts, and the test passes only
        // once no node holds the text after "Повторить".
        compose.waitUntil(10_000) { advance(); compose.onAllNodes(hasText("Failed to connect", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun chatsArePinnedMutedArchivedFiledAndDeleted() {
        chatFromBorya("Привет, это Боря")
        launch()
        waitForText("Боря")
        longPress("Боря")
        click("Закрепить")
        compose.onNodeWithContentDescription("Закреплён").assertExists()
        compose.onNodeWithText("Изм.").assertExists()
        // In edit mode, tapping the chat selects it, and "Без звука" then applies to the selection
        // before "Готово" closes the mode.
        click("Изм.")
        click("Боря")
        click("Без звука")
        click("Готово")
        compose.onNodeWithContentDescription("Без звука").assertExists()
        clickIcon("Новая папка")
        type("Название", "Работа")
        click("Готово")
        longPress("Боря")
        // The folder created just before is offered by name in the long-press menu, and opening
        // its tab must show the chat.
        click("Добавить в «Работа»")
        click("Работа")
        waitForText("Боря")
        click("Все")
        // Deleting the folder from its tab's long-press menu removes the tab itself.
        longPress("Работа")
        click("Удалить")
        compose.onNodeWithText("Работа").assertDoesNotExist()
        longPress("Боря")
        // An archived chat leaves the main list and is reachable only under "Архив".
        click("В архив")
        compose.onNodeWithText("Боря").assertDoesNotExist()
        click("Архив")
        waitForText("Боря")
        longPress("Боря")
        click("Удалить у меня")
        compose.waitUntil(5_000) { advance(); compose.onAllNodes(hasText("Боря")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun organisingIsKeptPerAccountAndDeletedChatsReturnWithNewMessages() {
        val (borya, chat) = chatFromBorya("Первое")
        val model = model().also { it.visibility(true) }
        eventually { model.chats.isNotEmpty() }
        model.togglePinned(chat.id)
        model.createFolder("Работа", chat.id)
        // The deletion is only requested here, so the next wait polls until the list is empty and
        // the model is no longer busy.
        model.deleteChat(model.chats.single(), false)
        eventually { model.chats.isEmpty() && !model.busy }
        // A new message after the deletion brings the chat back.
        borya.send(chat, "Второе")
        // The refresh is queued by hand so that the model fetches the new message, and the deleted
        // chat reappears with it as its preview.
        model.queueRealtimeRefresh()
        eventually { model.chats.singleOrNull()?.preview == "Второе" }
        // A second model on the same device loads the pin and the folder membership back, even
        // though the chat was deleted and returned in between.
        val again = model()
        eventually { again.account != null && again.chats.isNotEmpty() }
        assertTrue(chat.id in again.pinned)
        assertEquals(setOf(chat.id), again.folderList.single().chats)
    }

    @Test
    fun unreadClearsOnlyUpToTheReadMark() {
        val (borya, chat) = chatFromBorya("Первое")
        val model = model().also { it.visibility(true) }
        eventually { model.chats.isNotEmpty() }
        model.selectChat(model.chats.single())
        // Opening the chat brings its unread count to 0 once the messages are loaded.
        eventually { model.messages.isNotEmpty() && model.chats.single().unread == 0 }
        model.closeChat()
        borya.send(chat, "Второе")
        model.queueRealtimeRefresh()
        eventually { model.chats.single().preview == "Второе" }
        // Only the message that arrived after the chat was closed counts, so unread is 1 and not
        // 2.
        assertEquals(1, model.chats.single().unread)
    }

    @Test
    fun globalSearchAsksForTwoLettersAndOpensAHit() {
        chatFromBorya("Встречаемся у фонтана")
        launch()
        waitForText("Встречаемся у фонтана")
        click("Боря")
        waitForText("Встречаемся у фонтана")
        clickIcon("Назад")
        clickIcon("Поиск в сообщениях")
        // A single letter shows the two-character hint instead of searching.
        type("Поиск по всем чатам", "ф")
        waitForText("Введите минимум два символа")
        // The field is found as the editable node that currently holds "ф", and its whole text is
        // replaced with the full query.
        compose.onNode(androidx.compose.ui.test.hasSetTextAction() and hasText("ф")).performTextReplacement("фонтан")
        click("Встречаемся у фонтана")
        // Opening the hit lands in the chat with Boris, whose handle is shown.
        waitForText("@borya")
    }
}
