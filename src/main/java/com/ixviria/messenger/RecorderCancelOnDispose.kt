/*
 * Cancels the note recorder when its disposable effect is disposed or restarted.
 */
package com.ixviria.messenger

import androidx.compose.runtime.DisposableEffectResult

internal class RecorderCancelOnDispose(private val recorder: NoteRecorder) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
    }
}
