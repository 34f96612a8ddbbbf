package com.ixviria.messenger

enum class CallPhase { Incoming, Outgoing, Connected }

/**
 * What the realtime socket needs: who this is, the token to authenticate with, and one room per
 * private chat that can be called.
 */
data class CallAccess(val selfId: String, val accessToken: String, val rooms: List<CallRoom>)
