package com.ixviria.messenger

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** MessengerApi's own rules against the backend stand-in. */
class ApiRulesTest : AppTest() {
    @Test
    fun nicksAreThreeToTwentyLettersDigitsOrUnderscores() {
        val api = MessengerApi(context)
        listOf("ab", "a".repeat(21), "vo va", "вова").forEach { nick ->
            val error = assertThrows(IllegalArgumentException::class.java) { api.signUp("Вова", nick, "x@vova.local", "secret-pass") }
            assertEquals("Ник должен содержать 3–20 букв, цифр или подчёркиваний", error.message)
        }
        assertEquals(AuthResult.Confirm, api.signUp("Вова", " Vova_1 ", "x@vova.local", "secret-pass"))
    }

    @Test
    fun emailVerificationTakesACodeOrTheOriginalLinkOnly() {
        assertEquals("123456", emailVerificationPayload(" A@B.C ", " 123456 ", "email").getString("token"))
        val hash = "a".repeat(40)
        val link = emailVerificationPayload("a@b.c", "https://auth.messenger.example/auth/v1/verify?token=$hash&type=signup", "email")
        assertEquals(hash, link.getString("token_hash"))
        assertEquals("signup", link.getString("type"))
        listOf(
            "https://evil.example/auth/v1/verify?token=$hash&type=signup",
            "http://auth.messenger.example/auth/v1/verify?token=$hash&type=signup",
            "https://auth.messenger.example/auth/v1/verify?token=short&type=signup",
            "https://auth.messenger.example/auth/v1/verify?token=$hash&type=recovery",
        ).forEach { assertThrows(IllegalArgumentException::class.java) { emailVerificationPayload("a@b.c", it, "email") } }
    }

    @Test
    fun aPastedLinkConfirmsTheEmail() {
        val api = MessengerApi(context)
        api.signUp("Вова", "vova", "vova@vova.local", "secret-pass")
        val link = backend.outbox.getValue("vova@vova.local").last().substringAfter("Ссылка: ")
        assertEquals("vova", api.confirmEmail("vova@vova.local", link).username)
    }

    @Test
    fun onlyChatMediaPathsAreDownloaded() {
        account("Вова", "vova")
        val api = MessengerApi(context).also { it.restore() }
        val error = assertThrows(IllegalArgumentException::class.java) { api.download(Media("../avatars/x.bin", b64(ByteArray(32)), "jpg", 1)) }
        assertEquals("Недопустимая ссылка на вложение", error.message)
    }

    @Test
    fun aShortLivedTokenIsRefreshedBeforeUse() {
        backend.expiresIn = 30
        account("Вова", "vova")
        val vault = Vault(context)
        val before = JSONObject(vault.read("session")!!).getString("access_token")
        MessengerApi(context).also { it.restore() }.chats()
        assertNotEquals(before, JSONObject(vault.read("session")!!).getString("access_token"))
    }

    @Test
    fun restoreClearsASessionTheServerRefuses() {
        account("Вова", "vova")
        MessengerApi(OtherDevice(context)).let { other ->
            other.signIn("vova@vova.local", "secret-pass")
            other.signOutOthers()
        }
        assertNull(MessengerApi(context).restore())
        assertNull(Vault(context).read("session"))
    }
}
