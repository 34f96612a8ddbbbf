package com.ixviria.messenger

/**
 * Starts a password reset for [email]: requests a reset email from the
 * backend, then switches the pending challenge to a reset challenge for
 * the trimmed address. A non-email address is rejected up front.
 */
suspend fun MessengerModel.resetPassword(email: String) {
    require(email.trim().contains('@')) { "Введите почту Acme ID" }
    io { api.recover(email) }
    // true marks a reset challenge; set only once the recover call has returned.
    emailChallenge = EmailChallenge(email.trim(), true)
}
