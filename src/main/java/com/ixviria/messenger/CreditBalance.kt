/*
 * Immutable snapshot of a titled credit balance with optional monthly reset.
 */
package com.ixviria.messenger

import java.time.Instant

data class CreditBalance(val title: String, val total: Int, val extra: Int, val monthly: Int?, val resetAt: Instant?)
