/*
 * Pairs a numeric status with a message; extending IOException lets IOException handlers catch it.
 */
package com.ixviria.messenger

import java.io.IOException

class ApiError(val status: Int, message: String) : IOException(message)
