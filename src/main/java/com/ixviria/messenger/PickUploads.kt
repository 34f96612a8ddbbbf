/*
 * Turns picked content URIs into Upload values via readUploads.
 */
package com.ixviria.messenger

import android.content.Context
import android.net.Uri

suspend fun pickUploads(context: Context, uris: List<Uri>, photos: Boolean): List<Upload> = context.readUploads(uris, photos)
