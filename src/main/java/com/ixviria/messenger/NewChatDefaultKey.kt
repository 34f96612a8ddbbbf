package com.ixviria.messenger

/**
 * Yields null for every person, so callers get no key from it.
 */
private val NewChatDefaultKey : (Any) -> Any? = { null }
