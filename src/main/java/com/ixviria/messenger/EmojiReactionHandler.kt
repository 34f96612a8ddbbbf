/*
 * Turns an emoji pick into a reaction on this one stored message.
 */
package com.ixviria.messenger

internal class EmojiReactionHandler(
    val model: MessengerModel,
    val message: Message
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        model.react(message, emoji)
    }
}
