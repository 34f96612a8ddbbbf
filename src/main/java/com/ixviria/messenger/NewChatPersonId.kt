package com.ixviria.messenger

/**
 * Maps a person to its id string, returned as is, unchanged.
 */
private val NewChatPersonId: (Person) -> String = { it.id }
