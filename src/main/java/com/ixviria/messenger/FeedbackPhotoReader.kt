/*
 * Reads one upload from a URI, and single() throws unless exactly one results.
 */
package com.ixviria.messenger

import android.content.Context
import android.net.Uri

fun readFeedbackPhoto(context: Context, uri: Uri): Upload =
    context.readUploads(listOf(uri), true).single()
