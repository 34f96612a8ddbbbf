/*
 * Deletes the file once the owning disposable effect is disposed or restarted.
 */
package com.ixviria.messenger

import androidx.compose.runtime.DisposableEffectResult
import java.io.File

internal class FileDeleteOnDispose(private val file: File) : DisposableEffectResult {
    override fun dispose() {
        file.delete()
    }
}
