/*
 * Closed set of APK update states; being sealed lets an exhaustive when cover each, and only
 * Available carries an ApkRelease.
 */
package com.ixviria.messenger

import android.content.Intent

sealed interface ApkUpdateState {
    data object Idle : ApkUpdateState
    data object Current : ApkUpdateState
    data class Working(val message: String) : ApkUpdateState
    data class Available(val release: ApkRelease) : ApkUpdateState
    data class Confirm(val intent: Intent) : ApkUpdateState
    data class Failed(val message: String) : ApkUpdateState
}
