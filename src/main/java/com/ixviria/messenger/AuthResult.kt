package com.ixviria.messenger

/**
 * How a sign-in or sign-up ended: a session, a refusal, or an account that waits for its email to be
 * confirmed with the mailed code.
 */
sealed interface AuthResult {
    data class Session(val user: Person) : AuthResult
    data class Failure(val error: Exception) : AuthResult
    data object Confirm : AuthResult
}
