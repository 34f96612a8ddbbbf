/*
 * Runs a blocking block on Dispatchers.IO and suspends until it returns its result.
 */
package com.ixviria.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> MessengerModel.io(block: () -> T): T =
    withContext(Dispatchers.IO) {
        block()
    }
