/*
 * Draws the in-call screen and starts outgoing calls, reading all live state from Calls and the
 * ActiveCall and sending every button press back to Calls. CallScreen picks what to show from the
 * call phase: a ringing or dialing label, or a running timer plus media controls once connected.
 * Actions that need the microphone or camera first check the runtime permission and, if it is
 * missing, go through an activity-result launcher whose callback finishes the action.
 * rememberStartCall uses the same gate to start a call from outside the screen, returning a ready
 * callback.
 */
package com.ixviria.messenger

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MicNone
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material.icons.outlined.VolumeDown
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun CallScreen(calls: Calls, call: ActiveCall) {
    val context = LocalContext.current
    val colors = LocalPalette.current
    // Launchers must be registered during composition, not inside click handlers, so both are
    // created up front. This callback runs when the permission dialog closes and calls accept
    // whatever the user chose.
    val micLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { calls.accept() }
    // Unlike the mic launcher, this one toggles the camera only when the permission was granted.
    val cameraLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) calls.toggleCamera() }
    // Keyed on call.id, so the count starts again at zero for each new call. A phase change alone
    // keeps the value.
    var seconds by remember(call.id) { mutableIntStateOf(0) }
    // Keyed on phase: when the phase changes, the running coroutine is cancelled and the loop
    // stops, so the timer only counts while Connected.
    LaunchedEffect(call.phase) {
        if (call.phase == CallPhase.Connected) {
            while (true) {
                delay(1000)
                seconds += 1
            }
        }
    }

    Box(Modifier.fillMaxSize().background(colors.background), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.align(Alignment.TopCenter).padding(start = 18.dp, end = 18.dp, top = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A non-null remote frame replaces the avatar with the peer's video, cropped to fill a
            // fixed 260×285 dp rounded box.
            calls.remoteFrame?.let {
                Image(
                    it.asImageBitmap(),
                    "Видео собеседника",
                    Modifier.size(260.dp, 285.dp).clip(RoundedCornerShape(28.dp)),
                    contentScale = ContentScale.Crop
                )
            } ?: Avatar(call.chat.title, 114)
            Text(call.chat.title, fontSize = 27.sp, fontWeight = FontWeight.SemiBold, color = colors.text)
            // The when is used as a value, so it has to cover every CallPhase and always yields a
            // label.
            Text(
                when (call.phase) {
                    CallPhase.Incoming -> "Входящий звонок"; CallPhase.Outgoing -> "Звоним…"
                    // Minutes and seconds from the raw count, e.g. 125 gives "02:05". %02d only
                    // sets a minimum width, so 6000 gives "100:00".
                    CallPhase.Connected -> "%02d:%02d".format(seconds / 60, seconds % 60)
                },
                color = colors.secondary, fontSize = 16.sp
            )
            if (calls.remoteRecording) {
                Text("Собеседник записывает звонок", color = colors.error)
            }
        }
        Column(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Mute, speaker, camera and heart are offered only after the call connects.
            if (call.phase == CallPhase.Connected) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    ControlIcon(
                        if (calls.muted) Icons.Outlined.MicOff else Icons.Outlined.MicNone,
                        "Микрофон",
                        onClick = calls::toggleMute
                    )
                    ControlIcon(
                        if (calls.speaker) Icons.Outlined.VolumeUp else Icons.Outlined.VolumeDown,
                        "Динамик", onClick = calls::toggleSpeaker
                    )
                    ControlIcon(
                        if (calls.cameraOn) Icons.Outlined.Videocam else Icons.Outlined.VideocamOff,
                        "Камера"
                    ) {
                        // The permission is checked only when switching the camera on. Switching
                        // it off goes straight to toggleCamera.
                        if (!calls.cameraOn && context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            cameraLauncher.launch(Manifest.permission.CAMERA)
                        } else {
                            calls.toggleCamera()
                        }
                    }
                    ControlIcon(
                        Icons.Outlined.FavoriteBorder,
                        "Отправить сердце",
                        onClick = calls::heart
                    )
                }
            }
            // Incoming calls get Accept and Decline. The other phases get a single End button.
            Row(horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.Top) {
                if (call.phase == CallPhase.Incoming) {
                    Pill(
                        "Принять",
                        Icons.Outlined.Call
                    ) {
                        // With RECORD_AUDIO already granted, the call is accepted right away.
                        // Otherwise accept waits for the micLauncher callback.
                        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) calls.accept() else micLauncher.launch(
                            Manifest.permission.RECORD_AUDIO
                        )
                    }
                }
                // Both labels run the same end() call; only the text differs by phase.
                Pill(if (call.phase == CallPhase.Incoming) "Отклонить" else "Завершить", Icons.Outlined.CallEnd, true) {
                    calls.end()
                }
            }
        }
    }
}

/**
 * Creates the permission launcher during composition and returns a plain callback that click
 * handlers can invoke later.
 */
@Composable
fun rememberStartCall(
    calls: Calls,
    chat: Chat
): () -> Unit {
    val context = LocalContext.current
    // The callback starts the call with the same chat whatever the permission result.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { calls.start(chat) }
    // If the mic is already granted, the call starts at once. If not, the call starts after the
    // permission dialog returns.
    return {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) calls.start(
            chat
        ) else launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
