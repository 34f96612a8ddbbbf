/*
 * A content-type function that ignores its item and always returns null.
 */
package com.ixviria.messenger

private val NullContentType: (Any?) -> Any? =
    { _ -> null }
