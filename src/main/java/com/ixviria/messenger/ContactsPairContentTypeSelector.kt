package com.ixviria.messenger

/**
 * Returns contentType applied to the whole person-chat pair found at index.
 */
internal object ContactsPairContentTypeSelector { operator fun invoke(contentType: (Any) -> Any?, items: List<Pair<Person, Chat>>, index: Int) = contentType(items[index]) }
