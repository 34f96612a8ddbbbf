/*
 * Each test prepares state through AppTest's helpers, such as a stored account or a stopped
 * backend, then calls launch and waits with waitForText for text from the screen the app should
 * reach before it asserts or clicks.
 */
package com.ixviria.messenger

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun freshStartShowsSignIn() {
        launch()
        waitForText("Вход в Vova ID")
        compose.onNodeWithText("Войти").assertExists()
    }

    @Test
    fun storedSessionOpensTheChatList() {
        account("Вова", "vova")
        launch()
        waitForText("Избранное")
    }

    @Test
    fun failedRestoreShowsTheErrorAndRetries() {
        account("Вова", "vova")
        // The backend goes down after the account is stored, so the restore at launch fails.
        // Restarting it before the click on Повторить lets the retry reach the chat list.
        stopBackend()
        launch()
        waitForText("Повторить")
        restartBackend()
        compose.onNodeWithText("Повторить").performClick()
        waitForText("Избранное")
    }

    @Test
    fun previewShowsDemoChats() {
        launch("preview", debug = true)
        waitForText("Алиса Королёва")
        compose.onNodeWithText("Алиса Королёва").performClick()
        waitForText("Привет! Ну как, посмотрел новый дизайн?")
    }

    @Test
    fun cryptoSelfCheckRunsAndTheAppOpens() {
        // The check runs inside onCreate: a fault would crash the start.
        launch("verify_crypto", debug = true)
        waitForText("Вход в Vova ID")
    }
}
