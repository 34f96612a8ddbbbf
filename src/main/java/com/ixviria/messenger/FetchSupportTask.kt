/*
 * Runs fetchSupport with the support screen's states plus the reply text as it stands when the
 * task runs.
 */
package com.ixviria.messenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FetchSupportTask(
    private val supportReply: MutableState<String>,
    private val page: Page,
    private val model: MessengerModel,
    private val supportError: MutableState<String>,
    private val tickets: MutableState<List<Ticket>>,
    private val thread: MutableState<List<TicketMessage>>,
    private val sendingReply: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Read when the task runs, not when it is built, so the latest typed text is passed; later
        // changes to the state don't alter this String.
        val reply = supportReply.value
        fetchSupport(page, model, supportError, tickets, thread, supportReply, sendingReply, reply)
    }
}
