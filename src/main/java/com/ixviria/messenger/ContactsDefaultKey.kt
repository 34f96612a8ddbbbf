/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.ixviria.messenger

private val ContactsDefaultKey : (Any) -> Any? = { null }
