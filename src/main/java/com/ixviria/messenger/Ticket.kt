package com.ixviria.messenger

/**
 * A support ticket, addressed by the token the server issued for it.
 */
data class Ticket(val token: String, val subject: String, val unread: Int)

data class TicketMessage(val fromAdmin: Boolean, val body: String)
