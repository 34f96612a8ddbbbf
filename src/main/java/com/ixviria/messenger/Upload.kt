package com.ixviria.messenger

/**
 * Bytes picked or recorded on this device, before they are sealed and sent; photos have no name.
 */
class Upload(val bytes: ByteArray, val extension: String, val name: String?)
