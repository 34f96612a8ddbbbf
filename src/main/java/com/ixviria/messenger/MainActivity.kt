/*
 * Hosts the messenger's Compose interface and ties a shared model to the activity lifecycle.
 * onCreate builds the model through a ViewModel factory, ticks it while started, checks for APK
 * updates while resumed, and derives the theme and secure-window flag from model state on each
 * recomposition. onStart and onStop report visibility to the model. canAutoInstall gates automatic
 * installs, and handleUpdate acts on update states passed back from the interface.
 */
package com.ixviria.messenger

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate; the lifecycle callbacks check isInitialized before using it.
     */
    private lateinit var model: MessengerModel

    override fun onStart() {
        super.onStart()
        if (this::model.isInitialized) model.visibility(true)
    }

    override fun onStop() {
        // A configuration change such as rotation recreates the activity, so this check keeps a
        // recreation from being treated as leaving the app and relocking the passcode.
        if (this::model.isInitialized && !isChangingConfigurations) {
            model.visibility(false)
            // Every time the user leaves the app, the passcode is locked again.
            model.passcode.lock()
        }
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The crypto self-check can be started only in a debug build.
        val debug = (applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (debug && intent.getBooleanExtra("verify_crypto", false)) {
            ProtocolCheck.run()
        }
        // Preview mode is accessible only in a debug build; a release ignores
        // the flag.
        val preview = debug && intent.getBooleanExtra("preview", false)
        // The factory ignores modelClass and always builds MessengerViewModel. Because a ViewModel
        // outlives recreation, the preview flag from the first creation stays in force.
        model = androidx.lifecycle.ViewModelProvider(
            this,
            object : androidx.lifecycle.ViewModelProvider.Factory {
                override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T =
                    MessengerViewModel(applicationContext, preview) as T
            }
        )[MessengerViewModel::class.java].model
        // While the activity is started, the model ticks every four seconds.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this loop when the activity drops below STARTED and
            // restarts it on the next start. The first tick therefore arrives four seconds after
            // each start, not at once.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    delay(4_000L)
                    model.tick()
                }
            }
        }
        // Each pass checks first and then waits a minute, so every resume triggers an immediate
        // check. canAutoInstall is passed as a lambda, so it is evaluated with the current state.
        if (!preview) lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    ApkUpdates.check(applicationContext) { canAutoInstall() }
                    delay(60_000)
                }
            }
        }
        setContent {
            val update by ApkUpdates.status.collectAsState()
            // The theme follows what the signed-in user chose in settings;
            // before sign-in it is always dark.
            val signedIn = model.account != null
            // For example, a signed-in user who chose System and whose device is in dark mode gets
            // dark = true.
            val dark = if (!signedIn) true else when (model.appearance) {
                Appearance.Dark -> true
                Appearance.Light -> false
                Appearance.System -> isSystemInDarkTheme()
            }
            // While a passcode is enabled, the window is excluded from
            // screenshots and previews.
            val protected = model.passcode.enabled
            // SideEffect runs after every successful recomposition, so the window flag and bar
            // colors track the latest protected and dark values.
            SideEffect {
                if (protected) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                // System bars follow the same theme as the rest of the interface.
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    // Light bar appearance means dark icons, which is only wanted on a light
                    // theme.
                    isAppearanceLightStatusBars = !dark
                    isAppearanceLightNavigationBars = !dark
                }
            }
            MessengerTheme(dark) {
                Messenger(
                    model,
                    update,
                    ::handleUpdate,
                )
            }
        }
    }

    /**
     * Returns true only when the activity is resumed, no chat or call is open, the model is not
     * busy, and the passcode is unlocked.
     */
    private fun canAutoInstall(): Boolean {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return false
        if (model.chat != null || model.calls.active != null || model.busy) return false
        return !model.passcode.locked
    }

    private fun handleUpdate(state: ApkUpdateState) {
        // Any Exception from these calls, such as a missing activity for an intent, is turned into
        // a notice instead of a crash.
        try {
            when (state) {
                is ApkUpdateState.Confirm -> {
                    startActivity(state.intent)
                    // Reached only if startActivity did not throw.
                    ApkUpdates.confirmationOpened()
                }
                is ApkUpdateState.Available -> {
                    if (packageManager.canRequestPackageInstalls()) {
                        lifecycleScope.launch {
                            ApkUpdates.install(applicationContext, ::canAutoInstall)
                        }
                    } else {
                        // Without permission to install packages, this opens the system screen
                        // that grants it for this package.
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.fromParts("package", packageName, null),
                            ),
                        )
                    }
                }
                else -> Unit
            }
        } catch (_: Exception) {
            model.notice = "Не удалось открыть системные настройки установки"
        }
    }
}
