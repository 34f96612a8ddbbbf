/*
 * Looks up the person at index and returns the key function's value.
 */
package com.ixviria.messenger

internal object NewChatKeySelector { operator fun invoke(key: (Any) -> Any?, items: List<Person>, index: Int) = key(items[index]) }
