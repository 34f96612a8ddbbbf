/*
 * Checks conversation rules through the app's model without any UI: disappearing messages, drafts
 * that survive a failed send and are kept per chat, and the favourites chat kept on the device.
 * Each test waits with eventually until the model stops being busy or reaches the expected state.
 * A failure is provoked by stopping the backend, and a restart is modelled by building a second
 * model on the same context.
 */
package com.ixviria.messenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules J13 and J18 rest on, through the app's model against the stand-in. */
class ConversationRulesTest : AppTest() {
    @Test
    fun timedMessagesVanishAndOwnAreDeletedOnTheServer() {
        val (borya, chat) = chatFromBorya("Привет")
        val model = model().also { it.visibility(true) }
        eventually { model.chats.isNotEmpty() }
        model.selectChat(model.chats.single())
        eventually { model.messages.isNotEmpty() }
        // With a one-second expiry, the stored body of the sent message carries a "[ttl:1]" prefix
        // before the text.
        model.changeExpiry(1)
        model.send(text = "Сгорит")
        eventually { model.messages.any { it.body == "[ttl:1]Сгорит" } }
        // After 1.2 s the one-second timer has passed, so displayedMessages drops the message, and
        // endsWith ignores the prefix.
        Thread.sleep(1_200)
        assertTrue(model.displayedMessages().none { it.body.endsWith("Сгорит") })
        model.queueRealtimeRefresh()
        // After a refresh, Boris's copy of the chat no longer holds the message, so the sender's
        // expired message is removed on the server as well.
        eventually { borya.messages(chat).none { it.body.endsWith("Сгорит") } }
    }

    @Test
    fun aFailedSendKeepsTheDraftAndDraftsArePerChat() {
        chatFromBorya("Привет")
        val model = model()
        eventually { model.chats.isNotEmpty() }
        model.selectChat(model.chats.single())
        model.draft = "Не дойдёт"
        stopBackend()
        model.send()
        // The backend is down, so the send ends with a notice instead of a message.
        eventually { !model.busy && model.notice != null }
        assertEquals("Не дойдёт", model.draft)
        // Switching to favourites shows that chat's empty draft, and switching back restores the
        // unsent text.
        model.selectChat(model.favorites)
        assertEquals("", model.draft)
        model.selectChat(model.chats.single())
        assertEquals("Не дойдёт", model.draft)
    }

    @Test
    fun favouritesStayOnTheDeviceEncryptedAndSurviveARestart() {
        account("Вова", "vova")
        val model = model()
        eventually { model.account != null && !model.busy }
        model.selectChat(model.favorites)
        model.changeExpiry(30)
        model.send(listOf(Upload("файл".toByteArray(), "txt", "заметка.txt")), "Только для меня")
        eventually { model.messages.size == 1 && !model.busy }
        // The quote and timer stamps reach only server chats.
        assertEquals("Только для меня", model.messages.single().body)
        // The note text must not appear in plain form in any value of the "secure" preferences.
        assertFalse(context.getSharedPreferences("secure", 0).all.values.any { it.toString().contains("Только для меня") })
        model.editing = model.messages.single()
        model.send(text = "Изменено")
        eventually { model.messages.single().edited }
        // A fresh model reads the edited note and its attachment back from the device, which shows
        // that both survive a restart.
        val again = model()
        eventually { again.account != null && !again.busy && again.localFavorites.isNotEmpty() }
        assertEquals("Изменено", again.localFavorites.single().body)
        var bytes: ByteArray? = null
        again.openAttachment(again.localFavorites.single().attachments.single()) { bytes = it }
        eventually { bytes != null }
        assertEquals("файл", String(bytes!!))
        again.selectChat(again.favorites)
        // Deleting the favourites chat empties the notes stored on the device.
        again.deleteChat(again.favorites, false)
        eventually { again.localFavorites.isEmpty() }
    }
}
