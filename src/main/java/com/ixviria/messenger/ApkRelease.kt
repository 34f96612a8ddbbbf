/*
 * Describes one APK release: version code, name, download URL, sha256 string and size.
 */
package com.ixviria.messenger

import okhttp3.HttpUrl

data class ApkRelease(
    val code: Long,
    val name: String,
    val url: HttpUrl,
    val sha256: String,
    val size: Long,
)
