package com.ixviria.messenger

// Content type for lazy list items: every item shares the default (null) type.
private class ItemTypeFunction(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, matching the key function.
        items[index]
        return null
    }
}
