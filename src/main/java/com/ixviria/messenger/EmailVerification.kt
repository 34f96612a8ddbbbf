/*
 * Turns what the user typed into a verification request body: a 6 to 10 digit code is sent with
 * the normalized email, and anything else must be a verification link that passes every check
 * here.
 */
package com.ixviria.messenger

import org.json.JSONObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun emailVerificationPayload(email: String, input: String, expected: String): JSONObject {
    val value = input.trim()
    if (value.matches(Regex("[0-9]{6,10}"))) {
        return json("email" to email.trim().lowercase(), "token" to value, "type" to expected)
    }
    val url = value.toHttpUrlOrNull()
    val type = url?.queryParameter("type")
    val hash = url?.queryParameter("token_hash") ?: url?.queryParameter("token")
    // A link of type signup is still accepted when an email confirmation is expected. For example,
    // expected email with type signup passes, while expected recovery needs type recovery.
    val allowedType = type == expected || (expected == "email" && type == "signup")
    val trusted = "https://auth.messenger.example".toHttpUrl().host
    if (url == null || !url.isHttps || url.host != trusted || url.encodedPath != "/auth/v1/verify" ||
        hash == null || !hash.matches(Regex("[a-zA-Z0-9_-]{24,256}")) || !allowedType
    ) throw IllegalArgumentException("Введите код из письма или вставьте исходную ссылку подтверждения Vova ID")
    return json("token_hash" to hash, "type" to type)
}
