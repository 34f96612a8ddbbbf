/*
 * Helpers for standard and URL-safe unpadded Base64 and for building or reading org.json values.
 */
package com.ixviria.messenger

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

internal fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
internal fun unb64(text: String) = Base64.getDecoder().decode(text)
internal fun b64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
internal fun unb64Url(text: String) = Base64.getUrlDecoder().decode(text)

/**
 * Null values become JSONObject.NULL, so the key stays in the object.
 */
internal fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second ?: JSONObject.NULL) } }

/**
 * Returns null when the key is absent or holds JSON null.
 */
internal fun JSONObject.string(key: String) = if (isNull(key)) null else optString(key)

/**
 * Entries that are not objects are skipped.
 */
internal fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }
