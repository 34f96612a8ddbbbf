package com.ixviria.messenger

/**
 * Applies the key function to the whole person-chat pair found at index.
 */
internal object ContactsPairKeySelector { operator fun invoke(key: (Any) -> Any?, items: List<Pair<Person, Chat>>, index: Int) = key(items[index]) }
