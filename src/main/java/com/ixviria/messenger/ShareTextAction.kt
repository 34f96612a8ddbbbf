/*
 * Function object that passes each given text to shareText on the held Context.
 */
package com.ixviria.messenger

import android.content.Context

internal class ShareTextAction(private val context: Context) : (String) -> Unit {
    override fun invoke(text: String) {
        context.shareText(text)
    }
}
