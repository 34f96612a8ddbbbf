package com.ixviria.messenger

// Default content type for lazy list items: always null.
internal object PeerItemNullType : Function1<Any, Any?> {
    /**
     * Ignores the item, so every row gets the same null content type.
     */
    override fun invoke(value: Any): Any? = null
}
