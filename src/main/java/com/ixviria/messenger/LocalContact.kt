package com.ixviria.messenger

/**
 * A contact from the phone's address book; detail is the phone number.
 */
data class LocalContact(val name: String, val detail: String)
