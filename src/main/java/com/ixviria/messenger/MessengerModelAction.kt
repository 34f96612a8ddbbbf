/*
 * Runs an action, reports any failure as auth or general error text, and always clears busy.
 */
package com.ixviria.messenger

import java.util.concurrent.CancellationException

internal suspend fun MessengerModel.runAction(block: suspend () -> Unit, auth: Boolean) {
    try {
        block()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates.
        throw e
    } catch (e: Exception) {
        if (auth) authError = errorText(e) else notice = errorText(e)
    } finally {
        busy = false
    }
}
