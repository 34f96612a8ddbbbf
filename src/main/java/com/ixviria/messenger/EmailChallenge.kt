/*
 * Email awaiting confirmation, flagged when it belongs to account recovery.
 */
package com.ixviria.messenger

data class EmailChallenge(val email: String, val recovery: Boolean)
