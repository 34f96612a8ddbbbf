/*
 * Maps each person to its id string, and reads no other field.
 */
package com.ixviria.messenger

internal val NewChatPersonId: (Person) -> String = { it.id }
