/*
 * Suspending action that ignores the given scope and asks the model to refresh its chats, passing
 * true.
 */
package com.ixviria.messenger

import kotlinx.coroutines.CoroutineScope

internal class RefreshChatsAction(private val model: MessengerModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.refreshChats(true)
    }
}
