/*
 * Wraps a support fetch as a suspending task that passes its page, model and the support screen's
 * mutable states to fetchSupport with no reply argument, unlike FetchSupportTask, which also
 * passes the current reply text.
 */
package com.ixviria.messenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FetchSupportDefaultTask(
    private val page: Page,
    private val model: MessengerModel,
    private val supportError: MutableState<String>,
    private val tickets: MutableState<List<Ticket>>,
    private val thread: MutableState<List<TicketMessage>>,
    private val supportReply: MutableState<String>,
    private val sendingReply: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fetchSupport(page, model, supportError, tickets, thread, supportReply, sendingReply)
    }
}
