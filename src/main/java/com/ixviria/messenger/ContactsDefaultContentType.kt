/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.ixviria.messenger

internal val ContactsDefaultContentType : (Any) -> Any? = { null }
