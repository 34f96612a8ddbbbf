package com.ixviria.messenger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls between the two people of a private chat over the backend's realtime socket. Everything a
 * call sends goes through the chat's room sealed with the room's key, so the server relays only
 * ciphertext. The same socket brings "your chats changed" events, handed to [refresh].
 */
class Calls(
    private val context: Context,
    private val scope: CoroutineScope,
    private val refresh: () -> Unit,
    private val remember: (ActiveCall) -> Unit,
    private val notice: (String) -> Unit,
) {
    var active by mutableStateOf<ActiveCall?>(null); private set
    var muted by mutableStateOf(false); private set
    var speaker by mutableStateOf(false); private set
    var cameraOn by mutableStateOf(false); private set
    var remoteFrame by mutableStateOf<Bitmap?>(null); private set
    var remoteRecording by mutableStateOf(false); private set

    private val http by lazy { OkHttpClient() }
    private var socket: WebSocket? = null
    private var token: String? = null
    private var rooms: Map<String, CallRoom> = emptyMap()
    private var joined: Set<String> = emptySet()
    private var audioJob: Job? = null
    private var player: AudioTrack? = null
    private var camera: Camera? = null
    private var lastFrameAt = 0L

    /** Opens the socket when needed, rejoins when the rooms change and reconnects with a new token. */
    fun sync(access: CallAccess) {
        rooms = access.rooms.associateBy { it.chat.id }
        if (socket == null || token != access.accessToken) {
            socket?.close(1000, null)
            token = access.accessToken
            joined = emptySet()
            val url = BuildConfig.SERVER_URL.replaceFirst("http", "ws") + "/realtime/v1/websocket"
            val request = Request.Builder().url(url).header("apikey", BuildConfig.SERVER_KEY)
                .header("Authorization", "Bearer ${access.accessToken}").build()
            socket = http.newWebSocket(request, Listener())
        }
        if (joined != rooms.keys) {
            joined = rooms.keys
            socket?.send(json("type" to "join", "rooms" to JSONArray(joined.toList())).toString())
        }
    }

    fun start(chat: Chat) {
        if (active != null) return
        val room = rooms[chat.id]
        if (room == null || socket == null) {
            notice("Звонок недоступен: у собеседника пока нет ключа шифрования или нет соединения")
            return
        }
        val call = ActiveCall(UUID.randomUUID().toString(), room.chat, CallPhase.Outgoing, true)
        active = call
        send(call, "invite")
    }

    fun accept() {
        val call = active?.takeIf { it.phase == CallPhase.Incoming } ?: return
        send(call, "accept")
        connected(call)
    }

    /** Ends the call on both sides; an incoming call that was never accepted is declined. */
    fun end() {
        val call = active ?: return
        send(call, "end")
        finish(call)
    }

    fun toggleMute() { muted = !muted }

    fun toggleSpeaker() {
        speaker = !speaker
        @Suppress("DEPRECATION")
        context.getSystemService(AudioManager::class.java)?.isSpeakerphoneOn = speaker
    }

    fun toggleCamera() {
        if (active?.phase != CallPhase.Connected) return
        if (cameraOn) stopCamera() else startCamera()
    }

    fun heart() {
        active?.let { send(it, "heart") }
    }

    fun disconnect() {
        end()
        socket?.close(1000, null)
        socket = null
        token = null
        joined = emptySet()
    }

    private fun send(call: ActiveCall, kind: String, extra: JSONObject.() -> Unit = {}) {
        val room = rooms[call.chat.id] ?: return
        val payload = json("kind" to kind, "call" to call.id).apply(extra)
        val sealed = b64(WireCrypto.seal(payload.toString().encodeToByteArray(), room.key))
        socket?.send(json("type" to "relay", "room" to room.chat.id, "data" to sealed).toString())
    }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== socket) return
            val event = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (event.optString("type")) {
                "changed" -> scope.launch { refresh() }
                "relay" -> {
                    val room = rooms[event.optString("room")] ?: return
                    // A frame sealed with any other key does not open and is dropped.
                    val payload = runCatching {
                        JSONObject(WireCrypto.open(unb64(event.getString("data")), room.key).decodeToString())
                    }.getOrNull() ?: return
                    scope.launch { receive(room, payload) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // The next chat refresh opens a new socket.
            scope.launch { if (socket === webSocket) { socket = null; joined = emptySet() } }
        }
    }

    private fun receive(room: CallRoom, payload: JSONObject) {
        val id = payload.optString("call")
        val call = active
        when (payload.optString("kind")) {
            "invite" -> if (call == null) active = ActiveCall(id, room.chat, CallPhase.Incoming, false)
                else if (call.id != id) send(ActiveCall(id, room.chat, CallPhase.Incoming, false), "end")
            "accept" -> if (call?.id == id && call.phase == CallPhase.Outgoing) connected(call)
            "end" -> if (call?.id == id) finish(call)
            "audio" -> if (call?.id == id && call.phase == CallPhase.Connected) {
                val pcm = unb64(payload.getString("pcm"))
                player?.write(pcm, 0, pcm.size, AudioTrack.WRITE_NON_BLOCKING)
            }
            "video" -> if (call?.id == id) {
                val jpeg = unb64(payload.getString("jpeg"))
                remoteFrame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            }
            "heart" -> if (call?.id == id) notice("❤️ ${room.chat.title} отправляет сердце")
            "recording" -> if (call?.id == id) remoteRecording = payload.optBoolean("on", true)
        }
    }

    private fun connected(call: ActiveCall) {
        val now = call.copy(phase = CallPhase.Connected)
        active = now
        player = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build().also { it.play() }
        }.getOrNull()
        // The microphone: 16 kHz mono PCM in 20 ms frames, not sent while muted.
        audioJob = scope.launch(Dispatchers.IO) {
            val record = try {
                AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 4))
            } catch (e: Exception) {
                notice("Нет доступа к микрофону")
                return@launch
            }
            val buffer = ByteArray(FRAME)
            try {
                record.startRecording()
                while (isActive) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read > 0 && !muted) send(now, "audio") { put("pcm", b64(buffer.copyOf(read))) }
                    if (read <= 0) delay(20)
                }
            } finally {
                runCatching { record.stop() }
                record.release()
            }
        }
    }

    private fun finish(call: ActiveCall) {
        active = null
        audioJob?.cancel()
        audioJob = null
        player?.release()
        player = null
        stopCamera()
        muted = false
        if (speaker) toggleSpeaker()
        remoteFrame = null
        remoteRecording = false
        remember(call)
    }

    // The front camera's preview frames, as JPEG at about two frames a second.
    @Suppress("DEPRECATION")
    private fun startCamera() {
        val call = active ?: return
        val opened = runCatching {
            val front = (0 until Camera.getNumberOfCameras()).firstOrNull { index ->
                Camera.CameraInfo().also { Camera.getCameraInfo(index, it) }.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
            } ?: 0
            Camera.open(front).apply {
                setPreviewTexture(SurfaceTexture(0))
                setPreviewCallback { data, cam ->
                    val now = SystemClock.elapsedRealtime()
                    if (data == null || now - lastFrameAt < 500) return@setPreviewCallback
                    lastFrameAt = now
                    val size = cam.parameters.previewSize
                    val jpeg = ByteArrayOutputStream().also {
                        YuvImage(data, ImageFormat.NV21, size.width, size.height, null).compressToJpeg(Rect(0, 0, size.width, size.height), 40, it)
                    }.toByteArray()
                    send(call, "video") { put("jpeg", b64(jpeg)) }
                }
                startPreview()
            }
        }.getOrNull()
        if (opened == null) {
            notice("Камера недоступна")
            return
        }
        camera = opened
        cameraOn = true
    }

    @Suppress("DEPRECATION")
    private fun stopCamera() {
        camera?.run { setPreviewCallback(null); runCatching { stopPreview() }; release() }
        camera = null
        cameraOn = false
    }

    private companion object {
        const val RATE = 16_000
        const val FRAME = 640
    }
}
