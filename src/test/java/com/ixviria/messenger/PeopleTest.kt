package com.ixviria.messenger

import android.Manifest
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J21–J24: new chat, groups and channels, contacts, the peer's profile and the blocked list. */
class PeopleTest : AppTest() {
    @Test
    fun findSomeoneByNickAndStartAChat() {
        account("Вова", "vova")
        peer()
        launch()
        waitForText("Избранное")
        clickIcon("Новый чат")
        type("Имя или @ник", "б")
        compose.onNode(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasText("б")).performTextReplacement("@bor")
        waitForText("@borya")
        click("Боря")
        waitForText("Сообщение")
        clickIcon("Назад")
        click("Контакты")
        waitForText("@borya")
    }

    @Test
    fun aPrivateGroupIsJoinedWithItsLinkAndAPublicChannelByName() {
        account("Вова", "vova")
        val (borya, _) = peer()
        val model = model().also { it.visibility(true) }
        eventually { model.account != null && !model.busy }
        var invite: String? = null
        model.createGroup("Друзья", "group", false, "") { invite = it }
        eventually { invite != null && !model.busy }
        val group = borya.join(invite!!)
        assertEquals("Друзья", group.title)
        borya.send(group, "Всем привет")
        model.queueRealtimeRefresh()
        eventually { model.chats.any { it.id == group.id && it.preview == "Всем привет" } }
        model.createGroup("Новости", "channel", true, "vova_news") {}
        eventually { model.chats.any { it.title == "Новости" } && !model.busy }
        val channel = borya.join("@vova_news")
        assertTrue(!channel.canPost)
    }

    @Test
    fun theProfileBlocksReportsAndTheBlockedListUnblocks() {
        val me = account("Вова", "vova")
        val (borya, _) = peer()
        val chat = borya.startChat(me)
        borya.send(chat, "Привет")
        launch()
        waitForText("Боря")
        click("Боря")
        waitForText("Привет")
        click("Боря")
        waitForText("Поделиться именем")
        click("Заблокировать")
        compose.onAllNodes(androidx.compose.ui.test.hasText("Заблокировать") and androidx.compose.ui.test.hasClickAction())[1].performClick()
        waitForText("Разблокировать")
        assertTrue(runCatching { borya.send(chat, "Ещё") }.isFailure)
        clickIcon("Назад")
        clickIcon("Назад")
        click("Настройки")
        click("Безопасность")
        click("Чёрный список")
        waitForText("Боря (@borya)")
        click("Разблокировать")
        waitForText("Никто не заблокирован")
        borya.send(chat, "Ещё")
    }

    @Test
    fun contactsShowThePhonesPeopleOncePermitted() {
        account("Вова", "vova")
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        launch()
        waitForText("Избранное")
        click("Контакты")
        waitForText("VOVA MESSENGER")
        // With the permission given, the button that asks for it is gone.
        compose.onNode(androidx.compose.ui.test.hasText("Разрешить доступ к контактам")).assertDoesNotExist()

    }

}
