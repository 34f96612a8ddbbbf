/*
 * Holds a reference to Chat's id property, usable as a function on a Chat.
 */
package com.ixviria.messenger

private val ChatIdProperty =
    Chat::id
