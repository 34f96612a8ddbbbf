/*
 * Returns contentType applied to the person found at index in items.
 */
package com.ixviria.messenger

internal object NewChatContentTypeSelector { operator fun invoke(contentType: (Any) -> Any?, items: List<Person>, index: Int) = contentType(items[index]) }
