/*
 * Function object that passes each ActiveCall to the model's rememberCall.
 */
package com.ixviria.messenger

internal class RememberCallRef(private val model: MessengerModel) : (ActiveCall) -> Unit {
    override fun invoke(call: ActiveCall) = model.rememberCall(call)
}
