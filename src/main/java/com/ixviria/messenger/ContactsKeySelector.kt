package com.ixviria.messenger

/**
 * Looks up the item at index and returns the key function's value for it.
 */
private object ContactsKeySelector { operator fun invoke(key: (Any) -> Any?, items: List<LocalContact>, index: Int) = key(items[index]) }
