/*
 * Adapts an index-and-item key function to index-only form; indexes outside the list throw.
 */
package com.ixviria.messenger

private class ItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
