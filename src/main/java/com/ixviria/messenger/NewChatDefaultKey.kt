/*
 * Key function that ignores its argument and always returns null.
 */
package com.ixviria.messenger

internal val NewChatDefaultKey : (Any) -> Any? = { null }
