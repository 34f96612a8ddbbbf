package com.ixviria.messenger

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.atomic.AtomicBoolean
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockWebServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app on Robolectric against the backend stand-in; each test starts both afresh. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var backend: Backend
    lateinit var feed: ReleaseFeed
    private val servers = mutableListOf<MockWebServer>()
    private var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()

    // Compose's own sender of apply notifications starts once per JVM and dies with the first test's
    // looper; without one, a state write while the test waits for idle leaves Compose never idle.
    private var applier: ObserverHandle? = null
    private val applyPosted = AtomicBoolean()

    @Before
    fun startStandIns() {
        applier = Snapshot.registerGlobalWriteObserver {
            if (applyPosted.compareAndSet(false, true)) android.os.Handler(android.os.Looper.getMainLooper()).post { applyPosted.set(false); Snapshot.sendApplyNotifications() }
        }
        // FileProvider keeps its roots in a static cache, but each test has a cache directory of its own.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Backend.start(Backend(setOf("moderator@vova.local"))).let { servers += it.first; backend = it.second }
        ReleaseFeed.start().let { servers += it.first; feed = it.second }
    }

    private val scopes = mutableListOf<kotlinx.coroutines.CoroutineScope>()

    @After
    fun stopStandIns() {
        applier?.dispose()
        scopes.forEach { runCatching { it.cancel() } }
        runCatching { scenario?.close() }
        stopBackend()
    }

    /** The app's model on [device] without its screens, for the rules the jobs rest on. */
    fun model(device: Context = context, demo: Boolean = false) =
        MessengerModel(device, kotlinx.coroutines.MainScope().also { scopes += it }, demo)

    fun stopBackend() = servers.forEach { it.shutdown() }

    /** Lets the app's clock run on (Robolectric's stands still): its delays, ticks and timers fire. */
    fun advance(millis: Long = 100) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
    }

    /** Starts MainActivity as Android would; [debug] marks the build debuggable. */
    fun launch(vararg extras: String, debug: Boolean = false): ActivityScenario<MainActivity> {
        if (debug) context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(context, MainActivity::class.java)
        extras.forEach { intent.putExtra(it, true) }
        val launched = ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
        // Compose is not asked anything while the start spinner turns: an endless animation there would
        // keep the test from ever seeing the screen idle.
        eventually { !appModel().restoring }
        return launched
    }

    /** The model behind the launched screens. */
    fun appModel(): MessengerModel {
        lateinit var model: MessengerModel
        scenario!!.onActivity { model = androidx.lifecycle.ViewModelProvider(it)[MessengerViewModel::class.java].model }
        return model
    }

    /** The app drops a tap made while an earlier action still runs; a user would wait for it too. */
    fun clickWhenIdle(text: String) {
        eventually { !appModel().busy }
        click(text)
    }

    /** An account made through the app's own MessengerApi on [device], email confirmed with the mailed code. */
    fun account(name: String, nick: String, device: Context = context, password: String = "secret-pass"): Person {
        val api = MessengerApi(device)
        val email = "$nick@vova.local"
        check(api.signUp(name, nick, email, password) == AuthResult.Confirm)
        return api.confirmEmail(email, backend.code(email))
    }

    fun waitForText(text: String, timeout: Long = 10_000) {
        try {
            compose.waitUntil(timeout) { advance(); compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            // What the screen showed instead.
            println(compose.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString("\n") { it.config.toString() + it.children.size })
            println(compose.onRoot(useUnmergedTree = true).printToString())
            throw e
        }
    }

    fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }

    fun clickIcon(description: String) = compose.onNode(hasContentDescription(description) and hasClickAction()).performClick()

    fun click(text: String) {
        val node = compose.onNode(hasText(text) and hasClickAction())
        runCatching { node.performScrollTo() }
        try { node.performClick() } catch (e: Throwable) {
            println("CLICK FAIL " + node.fetchSemanticsNode().let { it.boundsInRoot.toString() + " " + it.boundsInWindow + " " + it.config })
            println("ROOTS " + compose.onAllNodes(isRoot()).fetchSemanticsNodes().size)
            throw e
        }
    }

    /** A second account on another phone, signed in through its own MessengerApi. */
    fun peer(name: String = "Боря", nick: String = "borya"): Pair<MessengerApi, Person> {
        val device = OtherDevice(context)
        val person = account(name, nick, device)
        return MessengerApi(device).also { it.restore() } to person
    }

    /** Вова's account, and the chat that Боря, a second account, started with him and wrote [messages] to. */
    fun chatFromBorya(vararg messages: String): Pair<MessengerApi, Chat> {
        val me = account("Вова", "vova")
        val (borya, _) = peer()
        val chat = borya.startChat(me)
        messages.forEach { borya.send(chat, it) }
        return borya to chat
    }

    /** Вова's phone on the chat that Боря, a second account, started and wrote [messages] to. */
    fun openChatWithBorya(vararg messages: String): Pair<MessengerApi, Chat> {
        val (borya, chat) = chatFromBorya(*messages)
        launch()
        waitForText("Боря")
        click("Боря")
        waitForText("@borya")
        messages.lastOrNull()?.let(::waitForText)
        return borya to chat
    }

    /** Runs the main looper until [done] holds, for tests that drive a MessengerModel directly. */
    fun eventually(timeout: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Condition still not satisfied after $timeout ms" }
            advance(50)
            Thread.sleep(20)
        }
    }

    /** Runs a suspending call of the model on the main thread, as the app does, and waits for its result. */
    fun <T> await(block: suspend () -> T): T {
        var result: Result<T>? = null
        kotlinx.coroutines.MainScope().also { scopes += it }.launch { result = runCatching { block() } }
        eventually { result != null }
        return result!!.getOrThrow()
    }

    /** A 64×48 photo as PNG bytes. */
    fun png(): ByteArray = java.io.ByteArrayOutputStream().also {
        android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A photo as the gallery hands it over: a content URI whose bytes Robolectric's resolver gives out. */
    fun galleryPhoto(): android.net.Uri {
        val file = java.io.File(context.cacheDir, "shared/gallery.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf()) }
        val uri = androidx.core.content.FileProvider.getUriForFile(context, "com.ixviria.messenger.files", file)
        shadowOf(context.contentResolver).registerInputStream(uri, png().inputStream())
        return uri
    }

    /** What the app handed to Android's share sheet last. */
    fun shared(): Intent {
        var chooser: Intent? = null
        eventually { scenario!!.onActivity { chooser = shadowOf(it).nextStartedActivity }; chooser != null }
        org.junit.Assert.assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /** Answers the system app that the screen started for a result ([action]), as that app would. */
    fun answer(action: String, result: Intent = Intent(), prepare: (Intent) -> Unit = {}) {
        var request: Intent? = null
        eventually { scenario!!.onActivity { request = shadowOf(it).peekNextStartedActivityForResult()?.intent }; request != null }
        org.junit.Assert.assertEquals(action, request!!.action)
        prepare(request!!)
        scenario!!.onActivity { shadowOf(it).receiveResult(request, android.app.Activity.RESULT_OK, result) }
    }

    /** Starts the backend stand-in again on its port, with the same state. */
    fun restartBackend() {
        Backend.start(backend).let { servers += it.first }
    }
}

/** A second phone: the same app with stores of its own. */
class OtherDevice(base: Context) : ContextWrapper(base) {
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("other-$name", mode)
    override fun getApplicationContext(): Context = this
}
