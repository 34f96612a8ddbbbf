// The README's start: Android (Robolectric) launches MainActivity against the backend stand-in; the
// texts on screen are printed and a screenshot is saved to target/start.png. Not a test: run it with
//   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.extra=preview]
package com.ixviria.messenger

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets the activity's views render into real pixels, which the PixelCopy
 * screenshot below relies on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The empty rule launches nothing itself; it attaches to the Compose content of the activity
     * that ActivityScenario starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val (server, _) = Backend.start()
        // The feed must start before the activity launches, so that the JVM trust-store properties
        // are set before any HTTP client is built.
        val (feed, _) = ReleaseFeed.start()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(context, MainActivity::class.java)
        // A blank property counts as absent; otherwise its value names a boolean extra set to
        // true, e.g. -Dstart.extra=preview adds "preview" = true.
        System.getProperty("start.extra")?.takeIf { it.isNotBlank() }?.let {
            // The extras work only in a debuggable build, as on a device.
            context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            intent.putExtra(it, true)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); compose.waitForIdle() }
            // Texts are collected depth-first, a node's own Text before its children's, so the
            // printed order follows the semantics tree.
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
            println("=== On screen:\n" + texts(compose.onRoot().fetchSemanticsNode()).joinToString("\n"))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // The copy completes through the main-looper handler given here, so the looper is
                // idled before the bitmap is written.
                PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                // The relative path is resolved against the JVM's working directory.
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("=== Screenshot: target/start.png")
            }
        }
        server.shutdown()
        feed.shutdown()
    }
}
