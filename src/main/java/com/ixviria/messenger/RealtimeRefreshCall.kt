/*
 * Function object that queues a realtime refresh on the given model.
 */
package com.ixviria.messenger

internal class RealtimeRefreshCall(private val model: MessengerModel) : () -> Unit {
    override fun invoke() = model.queueRealtimeRefresh()
}
