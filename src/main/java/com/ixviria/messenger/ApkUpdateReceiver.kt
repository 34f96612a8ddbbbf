package com.ixviria.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The package installer's result for a submitted update session; ApkUpdates turns it into state.
 */
class ApkUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ApkUpdates.receive(intent)
    }
}
