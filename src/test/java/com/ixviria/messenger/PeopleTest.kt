/*
 * Checks finding people, groups and channels, the peer's profile with blocking and reports, and
 * phone contacts. Peers such as Boris and a moderator act outside the app through their client
 * objects: they join by a shared link, post, and read pending reports. Meanwhile, the app is
 * driven through its UI. Intents the app hands to other apps are read back with shared().
 */
package com.ixviria.messenger

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.fakes.RoboCursor
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J21–J24: new chat, groups and channels, contacts, the peer's profile and the blocked list. */
class PeopleTest : AppTest() {
    @Test
    fun findSomeoneByNameAndNickAndStartAChat() {
        account("Вова", "vova")
        peer()
        launch()
        waitForText("Избранное")
        clickIcon("Новый чат")
        type("Имя или @ник", "б")
        // Finds the search field by the text it currently holds, and replaces that text with the
        // next query.
        fun search(current: String, next: String) =
            compose.onNode(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasText(current)).performTextReplacement(next)
        // A name prefix finds Boris, an unknown nick finds no one, and an "@" prefix matches by
        // nick.
        search("б", "Бор")
        waitForText("@borya")
        search("Бор", "@nobody")
        waitForText("Никого не нашли")
        search("@nobody", "@bor")
        waitForText("@borya")
        click("Боря")
        waitForText("Сообщение")
        clickIcon("Назад")
        // Opening the chat puts Boris into the contacts list.
        click("Контакты")
        waitForText("@borya")
    }

    @Test
    fun aPrivateGroupIsJoinedWithItsSharedLinkAndAPublicChannelByName() {
        account("Вова", "vova")
        val (borya, _) = peer()
        launch()
        waitForText("Избранное")
        clickIcon("Новый чат")
        click("Создать группу или канал")
        type("Название", "Друзья")
        click("Создать")
        // The app shares the group's invite link in EXTRA_TEXT, and Boris joins with that link.
        val group = borya.join(shared().getStringExtra(Intent.EXTRA_TEXT)!!)
        assertEquals("Друзья", group.title)
        borya.send(group, "Всем привет")
        waitForText("Всем привет")
        // The group's key reached the member through the link: what I send there, Боря reads.
        type("Сообщение", "Привет от Вовы")
        clickIcon("Отправить")
        eventually { borya.messages(group).any { it.body == "Привет от Вовы" } }
        // Boris creates a channel that can be joined by the name "@borya_news".
        borya.createGroup("Новости", "channel", true, "borya_news")
        clickIcon("Назад")
        clickIcon("Новый чат")
        click("Вступить по ссылке или имени")
        type("Ссылка-приглашение или имя", "@borya_news")
        click("Вступить")
        // After joining the channel by name, the composer is replaced by the notice that only
        // admins write there.
        waitForText("В этом канале пишут только администраторы")
    }

    @Test
    fun theProfileOpensMediaBlocksReportsAndTheBlockedListUnblocks() {
        val (borya, chat) = chatFromBorya()
        borya.send(chat, "Привет", listOf(Upload("Список покупок".toByteArray(), "txt", "список.txt")))
        launch()
        waitForText("Боря")
        click("Боря")
        waitForText("Привет")
        click("Боря")
        waitForText("Поделиться именем")
        // The shared file appears in the profile's media with its type label "TXT".
        waitForText("TXT")
        clickWhenIdle("список.txt")
        assertEquals("text/plain", shared().type)
        click("Заблокировать")
        // Once confirmation is shown, two clickable nodes carry the text, and the second is
        // tapped.
        compose.onAllNodes(androidx.compose.ui.test.hasText("Заблокировать") and androidx.compose.ui.test.hasClickAction())[1].performClick()
        waitForText("Разблокировать")
        // Once Boris is blocked, a send from him must fail.
        assertTrue(runCatching { borya.send(chat, "Ещё") }.isFailure)
        click("Пожаловаться")
        type("Причина", "Рассылает спам")
        click("Отправить")
        waitForText("Жалоба отправлена")
        val (moderator, _) = peer("Модератор", "moderator")
        // The report is visible to a moderator account created after it was filed.
        assertEquals("Рассылает спам", moderator.pendingReports().single().reason)
        clickIcon("Назад")
        clickIcon("Назад")
        click("Настройки")
        click("Безопасность")
        click("Чёрный список")
        waitForText("Боря (@borya)")
        clickWhenIdle("Разблокировать")
        waitForText("Никто не заблокирован")
        // After unblocking, Boris can send again without an exception.
        borya.send(chat, "Ещё")
    }

    @Test
    fun contactsShowThePhonesPeopleOncePermittedAndInviteThem() {
        account("Вова", "vova")
        // Robolectric's contacts provider: one named contact and one with a number only.
        val phoneBook = RoboCursor().apply {
            setColumnNames(listOf(Phone.DISPLAY_NAME, Phone.NUMBER))
            setResults(arrayOf(arrayOf<Any>("Мама", "+7 900 000-00-01"), arrayOf<Any>("", "+7 900 000-00-02")))
        }
        // Queries of Phone.CONTENT_URI return these two rows.
        shadowOf(context.contentResolver).setCursor(Phone.CONTENT_URI, phoneBook)
        val scenario = launch()
        waitForText("Избранное")
        click("Контакты")
        waitForText("VOVA MESSENGER")
        click("Разрешить доступ к контактам")
        // The permission dialog is answered by hand: the permission is granted, and the activity
        // gets the grant result for the last request code.
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            shadowOf(it.application).grantPermissions(Manifest.permission.READ_CONTACTS)
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // A contact without a name is listed by its number.
        waitForText("+7 900 000-00-02")
        click("Мама")
        // Tapping a phone contact shares an invitation text instead of opening a chat.
        assertEquals("Привет! Присоединяйся ко мне в приложении Vova Messenger.", shared().getStringExtra(Intent.EXTRA_TEXT))
    }
}
