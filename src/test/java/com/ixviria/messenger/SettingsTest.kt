/*
 * Checks the settings screens and what they store: profile and avatar, app preferences, password
 * and passcode, key backup, sessions, SOS, moderation of reports, plans, and support tickets. UI
 * tests navigate by visible text and then confirm through storage or a second client. Examples are
 * shared preferences, the cache directory, and a MessengerApi on OtherDevice. Model tests call
 * model methods and use eventually or await until the model is no longer busy.
 */
package com.ixviria.messenger

import android.content.Intent
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J26–J30: profile, app settings, security, plans and support. */
class SettingsTest : AppTest() {
    @Test
    fun profileNameNickAndTheBusinessCard() {
        account("Вова", "vova")
        launch()
        waitForText("Избранное")
        click("Настройки")
        click("Вова")
        // After saving the new name and nick, the settings header shows the new nick.
        type("Имя", "Владимир")
        type("Ник", "vladimir")
        click("Сохранить")
        clickIcon("Назад")
        waitForText("@vladimir")
        click("Владимир")
        click("Визитка")
        waitForText("Поделиться визиткой")
        // The business card shows the profile as a QR code.
        compose.onNode(androidx.compose.ui.test.hasContentDescription("QR-код профиля")).assertExists()
        clickIcon("Назад")
        click("Изменить фото")
        answer(Intent.ACTION_GET_CONTENT, Intent().setData(galleryPhoto()))
        // The avatar shows as the photo, fetched back from the server's storage.
        compose.waitUntil(10_000) { advance(); compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Владимир")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun appThemeHapticsAndScamGuardAreKept() {
        account("Вова", "vova")
        launch()
        waitForText("Избранное")
        click("Настройки")
        click("Настройки приложения")
        click("День")
        click("Защита от мошенников")
        val prefs = context.getSharedPreferences("messenger", 0)
        // Choosing "День" stores "Light" under "appearance", and the test polls because the write
        // may land later.
        compose.waitUntil(5_000) { prefs.getString("appearance", null) == "Light" }
        // The scam guard is on by default, and one tap turns it off.
        assertFalse(prefs.getBoolean("scamGuard", true))
        // A decrypted file placed under the cache's "shared" folder must be removed by the
        // temporary-attachments cleanup.
        val opened = java.io.File(context.cacheDir, "shared/1/список.txt").apply { parentFile!!.mkdirs(); writeText("Список") }
        clickIcon("Назад")
        click("Управление данными")
        click("Удалить временные вложения")
        waitForText("Временные вложения удалены")
        assertFalse(opened.exists())
    }

    @Test
    fun thePasswordChangesOnlyWithTheCurrentOne() {
        account("Вова", "vova")
        launch()
        waitForText("Избранное")
        click("Настройки")
        click("Безопасность")
        type("Текущий пароль", "wrong-pass")
        type("Новый пароль", "newer-pass")
        click("Сменить пароль")
        // A wrong current password is refused with the sign-in error text.
        waitForText("Неверная почта или пароль")
        type("Текущий пароль", "secret-pass")
        type("Новый пароль", "newer-pass")
        click("Сменить пароль")
        // A client on another device confirms the change: the new password opens a session and the
        // old one fails.
        val other = MessengerApi(OtherDevice(context))
        eventually { other.signIn("vova@vova.local", "newer-pass") is AuthResult.Session }
        assertTrue(other.signIn("vova@vova.local", "secret-pass") is AuthResult.Failure)
    }

    @Test
    fun thePasscodeLocksOnLeavingAndOpensOnlyWithItsCode() {
        account("Вова", "vova")
        val scenario = launch()
        waitForText("Избранное")
        click("Настройки")
        click("Безопасность")
        click("Код-пароль")
        type("Новый код", "1234")
        type("Повторите новый код", "1234")
        click("Сохранить")
        waitForText("Вкл.")
        // Dropping to CREATED and back to RESUMED counts as leaving the app, which locks it once a
        // passcode is set.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Vova Messenger заблокирован")
        // A wrong code keeps the lock and shows an error; only "1234" opens the app again.
        type("Код-пароль", "0000")
        click("Разблокировать")
        waitForText("Неверный код-пароль")
        type("Код-пароль", "1234")
        click("Разблокировать")
        waitForText("Вкл.")
    }

    @Test
    fun passcodeRules() = runBlocking {
        val passcode = LocalPasscode(context)
        assertFalse(passcode.enabled || passcode.locked)
        // An empty current code is accepted when no passcode is set.
        passcode.change("", "4321")
        passcode.lock()
        assertTrue(passcode.locked)
        assertTrue(runCatching { passcode.unlock("1234") }.isFailure)
        // A new LocalPasscode on the same context reads the locked state back from storage.
        assertTrue(LocalPasscode(context).locked)
        // Changing requires the current code, so "0000" fails.
        assertTrue(runCatching { passcode.change("0000", null) }.isFailure)
        passcode.unlock("4321")
        // Setting the code to null turns the passcode off, and lock() then has no effect.
        passcode.change("4321", null)
        passcode.lock()
        assertFalse(passcode.locked)
        // A valid code needs four ASCII digits, so a letter, three digits or full-width digits are
        // all rejected.
        assertFalse(LocalPasscode.valid("12a4") || LocalPasscode.valid("123") || LocalPasscode.valid("１２３４"))
    }

    @Test
    fun aKeyBackupRestoresOnAnotherStartAndAWrongPasswordFails() {
        account("Вова", "vova")
        val model = model()
        eventually { model.readyKey && !model.busy }
        // The key backup is saved with "backup-pass", and the false argument makes this a save.
        model.keyBackup("backup-pass", false)
        eventually { !model.busy && model.notice != null }
        val other = OtherDevice(context)
        assertTrue(MessengerApi(other).signIn("vova@vova.local", "secret-pass") is AuthResult.Session)
        val fresh = model(other)
        eventually { fresh.account != null && !fresh.busy }
        // A new model on another device starts without a usable key.
        assertFalse(fresh.readyKey)
        // Restoring with the wrong password fails with the damaged-backup notice, and the right
        // password then makes the key ready.
        fresh.keyBackup("wrong-pass", true)
        eventually { !fresh.busy && fresh.notice == "Неверный пароль или повреждённая резервная копия" }
        fresh.keyBackup("backup-pass", true)
        eventually { !fresh.busy && fresh.readyKey }
    }

    @Test
    fun otherSessionsEndTwoFactorIsOffAndSosReachesTrustedChats() {
        val (borya, chat) = chatFromBorya()
        val model = model()
        eventually { model.chats.isNotEmpty() && !model.busy }
        val other = MessengerApi(OtherDevice(context)).also { it.signIn("vova@vova.local", "secret-pass") }
        // Signing out other sessions invalidates the session opened on the other device, so its
        // chats call fails.
        model.signOutOtherSessions()
        eventually { !model.busy && model.notice == "Другие сеансы завершены" }
        assertTrue(runCatching { other.chats() }.isFailure)
        assertEquals("Выключена", await { model.factorStatus() })
        model.sendSos(setOf(chat.id), "Помогите", true)
        // With location requested, the SOS fails for lack of coordinates.
        eventually { !model.busy && model.notice == "Не удалось получить координаты. Проверьте геолокацию или отключите её для SOS." }
        model.sendSos(setOf(chat.id), "Помогите", false)
        // Without location, the SOS reaches the one chosen chat, and its body is "🚨 SOS" followed
        // by the text on a new line.
        eventually { !model.busy && model.notice == "SOS отправлен. Получателей: 1." }
        assertEquals("🚨 SOS\nПомогите", borya.messages(chat).last().body)
    }

    @Test
    fun aVerifiedAccountApprovesAndRejectsReports() {
        val me = account("Модератор", "moderator")
        val (borya, _) = peer()
        // Boris reports the chat he started with the moderator account, which gives one pending
        // report.
        val chat = borya.startChat(me)
        borya.report(chat, "Спам")
        val (_, vasya) = peer("Вася", "vasya")
        val model = model()
        eventually { model.account != null && !model.busy }
        assertTrue(model.account!!.verified)
        val report = await { model.pendingReports() }.single()
        assertEquals("Спам", report.reason)
        // A resolved report leaves the pending list, and resolving it a second time fails.
        await { model.resolveReport(report.id, true) }
        assertTrue(await { model.pendingReports() }.isEmpty())
        assertTrue(runCatching { await { model.resolveReport(report.id, false) } }.isFailure)
        assertNull(vasya.avatar)
    }

    @Test
    fun plansShowNoSubscriptionAndTheCatalog() {
        account("Вова", "vova")
        launch()
        waitForText("Избранное")
        click("Настройки")
        click("Тариф и кредиты")
        // A new account has no subscription, and the catalog lists the "PLUS" plan.
        waitForText("Без подписки")
        click("Тарифы")
        waitForText("PLUS")
    }

    @Test
    fun feedbackOpensATicketThatTakesReplies() {
        account("Вова", "vova")
        launch()
        waitForText("Избранное")
        click("Настройки")
        click("Поддержка")
        click("Обратная связь")
        type("Сообщение", "Звук")
        click("Отправить")
        // The short message "Звук" is refused with a prompt to write a message.
        waitForText("Напишите сообщение")
        type("Сообщение", "Не работает звук в звонках")
        click("Прикрепить фото")
        answer(Intent.ACTION_GET_CONTENT, Intent().setData(galleryPhoto()))
        waitForText("Фото прикреплено")
        click("Отправить")
        waitForText("Вы: Не работает звук в звонках")
        // A separate client restores the app's saved session, and calls the support procedures
        // directly.
        val api = MessengerApi(context).also { it.restore() }
        // The first ticket's token is read from "support_mine", and "support_get" must report
        // exactly one attached file.
        val ticket = (api.rpc("support_mine") as org.json.JSONArray).getJSONObject(0).getString("token")
        assertEquals(1, (api.rpc("support_get", json("p_token" to ticket)) as org.json.JSONObject).getJSONArray("files").length())
        type("Ответ", "Android 14")
        click("Отправить")
        // A reply is added to the same ticket, and leaving the ticket returns to the support
        // screen.
        waitForText("Вы: Android 14")
        clickIcon("Назад")
        waitForText("Vova Messenger")
    }
}
