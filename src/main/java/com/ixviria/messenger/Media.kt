package com.ixviria.messenger

import org.json.JSONObject

/**
 * An attachment: where its sealed bytes lie (a server path, or "local/<uuid>" for favourites), the
 * key that opens them, and what the user sees of it. json() and read() use the same keys.
 */
data class Media(val path: String, val key: String, val extension: String, val size: Int, val name: String? = null) {
    fun json(): JSONObject = json("path" to path, "key" to key, "ext" to extension, "size" to size, "name" to name)

    companion object {
        fun read(value: JSONObject) = Media(value.getString("path"), value.getString("key"), value.optString("ext", "bin"), value.optInt("size"), value.string("name"))
    }
}
