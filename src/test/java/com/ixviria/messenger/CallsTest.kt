package com.ixviria.messenger

import android.Manifest
import android.hardware.Camera
import android.media.AudioManager
import androidx.compose.ui.test.hasContentDescription
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J25: calls between two accounts over the realtime socket, and the call history. */
class CallsTest : AppTest() {
    private fun twoPhones(): Triple<MessengerModel, MessengerModel, String> {
        val (_, chat) = chatFromBorya()
        val mine = model().also { it.visibility(true) }
        val theirs = model(OtherDevice(context)).also { it.visibility(true) }
        eventually { mine.chats.isNotEmpty() && theirs.chats.isNotEmpty() }
        // The socket opens with the first refresh in the foreground.
        mine.queueRealtimeRefresh(); theirs.queueRealtimeRefresh()
        advance(500)
        Thread.sleep(500)
        advance(500)
        return Triple(mine, theirs, chat.id)
    }

    @Test
    fun aCallRingsIsAcceptedMutedAndEndedOnBothSides() {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (mine, theirs, chatId) = twoPhones()
        mine.calls.start(mine.chats.first { it.id == chatId })
        eventually { theirs.calls.active?.phase == CallPhase.Incoming }
        assertEquals(CallPhase.Outgoing, mine.calls.active?.phase)
        theirs.calls.accept()
        eventually { mine.calls.active?.phase == CallPhase.Connected }
        mine.calls.toggleMute()
        assertTrue(mine.calls.muted)
        mine.calls.heart()
        eventually { theirs.notice?.contains("сердце") == true }
        mine.calls.end()
        eventually { theirs.calls.active == null }
        assertTrue(mine.callHistory.single().outgoing)
        assertEquals(false, theirs.callHistory.single().missed)
    }

    @Test
    fun anUnansweredCallIsMissedAndACallWithoutARoomIsRefused() {
        val (mine, theirs, chatId) = twoPhones()
        mine.calls.start(mine.favorites)
        assertNull(mine.calls.active)
        assertTrue(mine.notice!!.startsWith("Звонок недоступен"))
        mine.calls.start(mine.chats.first { it.id == chatId })
        eventually { theirs.calls.active != null }
        mine.calls.end()
        eventually { theirs.calls.active == null }
        assertTrue(theirs.callHistory.single().missed)
        // Declining ends the caller's call too.
        theirs.calls.start(theirs.chats.first { it.id == chatId })
        eventually { mine.calls.active?.phase == CallPhase.Incoming }
        mine.calls.end()
        eventually { theirs.calls.active == null }
    }

    @Test
    fun aFrameSealedWithAnotherKeyIsDropped() {
        val (mine, theirs, chatId) = twoPhones()
        val access = theirs.api.callAccess(theirs.chats)!!
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(BuildConfig.SERVER_URL.replaceFirst("http", "ws") + "/realtime/v1/websocket")
            .header("apikey", BuildConfig.SERVER_KEY).header("Authorization", "Bearer ${access.accessToken}").build(), object : WebSocketListener() {})
        socket.send(json("type" to "join", "rooms" to org.json.JSONArray(listOf(chatId))).toString())
        fun invite(key: ByteArray) = socket.send(json("type" to "relay", "room" to chatId,
            "data" to b64(WireCrypto.seal(json("kind" to "invite", "call" to "c1").toString().toByteArray(), key))).toString())
        invite(WireCrypto.randomBytes())
        Thread.sleep(500)
        advance(500)
        assertNull(mine.calls.active)
        invite(access.rooms.single().key)
        eventually { mine.calls.active?.phase == CallPhase.Incoming }
        socket.close(1000, null)
    }

    /** The phone's camera is Robolectric's: it shows a frame when the test hands it one. */
    private fun showFrame(calls: Calls) {
        val camera = Calls::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(calls) as Camera
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2) { 90 })
    }

    @Test
    fun anIncomingCallIsAnsweredOnScreenWithSpeakerVideoAndRecordingAndCalledBackFromTheHistory() {
        val (borya, chat) = chatFromBorya("Созвонимся?")
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        launch()
        waitForText("Созвонимся?")
        val mine = appModel().calls
        val theirs = model(OtherDevice(context)).also { it.visibility(true) }
        eventually { theirs.chats.isNotEmpty() }
        theirs.queueRealtimeRefresh()
        eventually { theirs.calls.start(theirs.chats.single()); theirs.calls.active != null }
        waitForText("Входящий звонок")
        click("Принять")
        waitForText("00:0")
        clickIcon("Динамик")
        assertTrue(context.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)
        // My camera's frame reaches the peer; the peer's frame shows on my screen.
        clickIcon("Камера")
        eventually { advance(600); showFrame(mine); theirs.calls.remoteFrame != null }
        theirs.calls.toggleCamera()
        eventually { advance(600); showFrame(theirs.calls); compose.onAllNodes(hasContentDescription("Видео собеседника")).fetchSemanticsNodes().isNotEmpty() }
        // The peer's phone says it records the call.
        val access = theirs.api.callAccess(theirs.chats)!!
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(BuildConfig.SERVER_URL.replaceFirst("http", "ws") + "/realtime/v1/websocket")
            .header("apikey", BuildConfig.SERVER_KEY).header("Authorization", "Bearer ${access.accessToken}").build(), object : WebSocketListener() {})
        socket.send(json("type" to "join", "rooms" to org.json.JSONArray(listOf(chat.id))).toString())
        socket.send(json("type" to "relay", "room" to chat.id, "data" to b64(WireCrypto.seal(
            json("kind" to "recording", "call" to theirs.calls.active!!.id, "on" to true).toString().toByteArray(), access.rooms.single().key))).toString())
        waitForText("Собеседник записывает звонок")
        socket.close(1000, null)
        click("Завершить")
        eventually { theirs.calls.active == null }
        assertFalse(context.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)
        waitForText("Созвонимся?")
        clickIcon("Звонки")
        click("Входящий")
        eventually { theirs.calls.active?.phase == CallPhase.Incoming }
        waitForText("Звоним…")
    }
}
