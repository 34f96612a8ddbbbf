/*
 * Adapts a per-item content-type function to the index-based form lazy lists take.
 */
package com.ixviria.messenger

internal class PeerItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
