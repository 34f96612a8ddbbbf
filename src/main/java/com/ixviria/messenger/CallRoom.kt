/*
 * Pairs a chat with the key bytes for its call.
 */
package com.ixviria.messenger

data class CallRoom(val chat: Chat, val key: ByteArray)
