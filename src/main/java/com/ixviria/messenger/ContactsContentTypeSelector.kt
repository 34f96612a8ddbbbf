/*
 * Looks up the contact at index and returns what contentType gives for it.
 */
package com.ixviria.messenger

internal object ContactsContentTypeSelector { operator fun invoke(contentType: (Any) -> Any?, items: List<LocalContact>, index: Int) = contentType(items[index]) }
