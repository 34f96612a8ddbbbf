package com.ixviria.messenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J2–J7: sign-up, email code, sign-in, reset, resend, sign-out and deletion through the screens. */
class AuthTest : AppTest() {
    private fun register(email: String) {
        click("Регистрация")
        type("Имя", "Вова")
        type("Ник", "vova")
        type("Почта", email)
        type("Пароль", "secret-pass")
        click("Создать аккаунт")
        waitForText("Код из письма на $email")
    }

    @Test
    fun signUpOpensTheCodeFormAndAWrongCodeIsRefused() {
        launch()
        register("vova@vova.local")
        type("Код или ссылка из письма", "000000")
        click("Подтвердить")
        waitForText("Token has expired or is invalid")
        type("Код или ссылка из письма", backend.code("vova@vova.local"))
        click("Подтвердить")
        waitForText("Избранное")
    }

    @Test
    fun resendMailsANewCode() {
        launch()
        register("vova@vova.local")
        click("Отправить письмо ещё раз")
        waitForText("Письмо запрошено")
        assertEquals(2, backend.outbox.getValue("vova@vova.local").size)
        type("Код или ссылка из письма", backend.code("vova@vova.local"))
        click("Подтвердить")
        waitForText("Избранное")
    }

    @Test
    fun signInWithAWrongThenTheRightPassword() {
        account("Вова", "vova", OtherDevice(context))
        launch()
        type("Почта", "vova@vova.local")
        type("Пароль", "wrong-pass")
        click("Войти")
        waitForText("Неверная почта или пароль")
        type("Пароль", "secret-pass")
        click("Войти")
        waitForText("Избранное")
    }

    @Test
    fun resetThePasswordWithTheMailedCode() {
        account("Вова", "vova", OtherDevice(context))
        launch()
        click("Забыли пароль?")
        type("Почта", "vova@vova.local")
        click("Прислать код")
        waitForText("Код из письма на vova@vova.local")
        type("Код или ссылка из письма", backend.code("vova@vova.local"))
        type("Новый пароль", "new-secret-pass")
        click("Подтвердить")
        waitForText("Избранное")
        assertTrue(MessengerApi(OtherDevice(context)).signIn("vova@vova.local", "new-secret-pass") is AuthResult.Session)
    }

    @Test
    fun signOutThenDeleteTheAccount() {
        account("Вова", "vova")
        launch()
        waitForText("Избранное")
        click("Настройки")
        click("Вова")
        click("Выйти")
        waitForText("Вход в Vova ID")
        type("Почта", "vova@vova.local")
        type("Пароль", "secret-pass")
        click("Войти")
        waitForText("Избранное")
        click("Настройки")
        click("Управление данными")
        click("Удалить аккаунт")
        click("Удалить")
        waitForText("Вход в Vova ID")
        assertTrue(MessengerApi(OtherDevice(context)).signIn("vova@vova.local", "secret-pass") is AuthResult.Failure)
    }
}
