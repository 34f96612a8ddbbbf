package com.ixviria.messenger

/**
 * Maps a list index to the key of the item there; an index out of range throws.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
