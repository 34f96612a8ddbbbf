/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.ixviria.messenger

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
