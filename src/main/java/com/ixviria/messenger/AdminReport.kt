/*
 * Immutable bundle of a report's reason, reporter, target and excerpt lines.
 */
package com.ixviria.messenger

data class AdminReport(
    val id: String,
    val reason: String,
    val reporter: Person,
    val target: Person,
    val excerpt: List<String>,
)
