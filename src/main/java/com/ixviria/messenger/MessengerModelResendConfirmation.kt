package com.ixviria.messenger

/**
 * Requests a fresh confirmation email for [email] from the backend and
 * points the awaiting-verification challenge at the trimmed address.
 * A non-email address is rejected up front. Sets a success notice.
 */
suspend fun MessengerModel.resendConfirmation(email: String) {
    // Only the trimmed value is checked; require throws IllegalArgumentException carrying this
    // message.
    require(email.trim().contains('@')) { "Введите почту Acme ID" }
    io { api.resend(email) }
    // false marks a confirmation challenge, unlike resetPassword's true; set only after the
    // request returns.
    emailChallenge = EmailChallenge(email.trim(), false)
    notice = "Письмо запрошено"
}
