/*
 * Parses timestamps without throwing and maps exceptions to short user-facing Russian messages.
 */
package com.ixviria.messenger

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant

/**
 * Yields null instead of throwing when Instant.parse rejects the text.
 */
fun date(value: String) = runCatching { Instant.parse(value) }.getOrNull()

/**
 * Branches are checked in order, message matches ignore case, and a null localizedMessage falls
 * back to the generic text.
 */
fun errorText(error: Exception): String = when {
    error is ApiError && error.message?.contains("Invalid login credentials", ignoreCase = true) == true -> "Неверная почта или пароль"
    error is ApiError && error.message?.contains("Email not confirmed", ignoreCase = true) == true -> "Подтвердите почту в приложении кодом из письма"
    error is UnknownHostException -> "Нет подключения к сети"
    error is SocketTimeoutException -> "Сервер не ответил вовремя"
    else -> error.localizedMessage ?: "Не удалось выполнить действие"
}
