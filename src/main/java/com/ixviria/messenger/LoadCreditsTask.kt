/*
 * Suspending task that delegates to loadCredits, passing the model and the credit error and
 * balance states it was built with.
 */
package com.ixviria.messenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoadCreditsTask(
    private val model: MessengerModel,
    private val creditError: MutableState<String>,
    private val credits: MutableState<CreditBalance?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadCredits(model, creditError, credits)
    }
}
