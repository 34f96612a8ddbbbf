/*
 * Holds one chat message; reactions maps each emoji to the set of reacting user ids.
 */
package com.ixviria.messenger

data class Message(
    val id: String,
    val author: String,
    val body: String,
    val time: String,
    val attachments: List<Media> = emptyList(),
    val edited: Boolean = false,
    val reactions: Map<String, Set<String>> = emptyMap(),
    val encrypted: Boolean = false,
)
