/*
 * Reads the path string held on a Media value and returns it unchanged.
 */
package com.ixviria.messenger

internal val PeerMediaPath : (Media) -> String = { it.path }
