/*
 * Holds a person record, where avatar and publicKey default to null and verified defaults to
 * false.
 */
package com.ixviria.messenger

data class Person(
    val id: String,
    val name: String,
    val username: String,
    val avatar: String? = null,
    val publicKey: String? = null,
    val verified: Boolean = false,
)
