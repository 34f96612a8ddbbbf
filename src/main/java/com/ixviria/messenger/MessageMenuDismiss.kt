/*
 * Calling it stores its message in the menu state, which makes that message the menu's current
 * target.
 */
package com.ixviria.messenger

import androidx.compose.runtime.MutableState

internal class MessageMenuDismiss(
    val message: Message,
    val messageMenu: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        messageMenu.value = message
    }
}
