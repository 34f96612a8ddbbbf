/*
 * Adapts a per-item key function to index-based lookup into items.
 */
package com.ixviria.messenger

internal class PeerItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
