/*
 * Immutable call record of id, chat, phase and direction; change it with copy.
 */
package com.ixviria.messenger

data class ActiveCall(
    val id: String,
    val chat: Chat,
    val phase: CallPhase,
    val outgoing: Boolean,
)
