/*
 * Shows an SOS form where the user edits a message, chooses whether to add coordinates and ticks
 * private chats, then confirms in a dialog before `model.sendSos` is called. If coordinates are
 * wanted and no location permission is held, confirming starts a permission request instead, and
 * the request's callback either sends or sets a notice. `currentLocationLink` is a suspend helper
 * that turns one location fix into text. It gives up and returns null after 10 seconds.
 */
package com.ixviria.messenger

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fine and coarse are requested together, and holding either one counts as permission. For
 * example, a user who grants only approximate location can still share coordinates.
 */
private val locationPermissions = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
)

private fun Context.canShareLocation(): Boolean =
    locationPermissions.any { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

/** Current coordinates as text, or null when unavailable or not obtained within 10 seconds. */
@SuppressLint("MissingPermission")
suspend fun currentLocationLink(context: Context): String? {
    // Returns null at once, without waiting, when no permission is held, the service is missing or
    // no listed provider is enabled.
    if (!context.canShareLocation()) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    // Providers are tried in list order: fused, then network, then GPS. The first one that exists
    // and is enabled is used.
    val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        .firstOrNull { manager.hasProvider(it) && manager.isProviderEnabled(it) }
        ?: return null
    // On timeout the block is cancelled, and the handler registered below cancels the platform
    // request. The function then returns null, the same as for a missing fix.
    return withTimeoutOrNull(10_000) {
        suspendCancellableCoroutine { continuation ->
            val cancellationSignal = CancellationSignal()
            // This is registered before the request starts so that a timeout or caller
            // cancellation also stops the pending location lookup.
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
            try {
                // The callback runs on the main executor and may receive a null location, which
                // resumes with null.
                manager.getCurrentLocation(provider, cancellationSignal, context.mainExecutor) { location ->
                    val point = location?.let { "Координаты: ${it.latitude}, ${it.longitude}" }
                    // The `isActive` check keeps the continuation to a single resume even if the
                    // callback arrives after cancellation.
                    if (continuation.isActive) continuation.resume(point)
                }
            } catch (e: SecurityException) {
                // Covers permission being revoked between the check above and this call. The
                // result is treated as no location.
                if (continuation.isActive) continuation.resume(null)
            } catch (e: IllegalArgumentException) {
                // Covers the system rejecting the chosen provider. The result is treated as no
                // location.
                if (continuation.isActive) continuation.resume(null)
            }
        }
    }
}

@Composable
fun SosScreen(model: MessengerModel) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Rebuilt on each recomposition from `model.chats`. Only private chats with a non-null peer
    // are included.
    val trusted = model.chats.filter { it.type == "private" && it.peer != null }
    var message by rememberSaveable { mutableStateOf("Мне нужна помощь.") }
    // Holds chat ids as an `ArrayList` so the value can be saved across recreation. It is always
    // replaced, never mutated, so Compose sees each change.
    var selectedTrustedChats by rememberSaveable { mutableStateOf(arrayListOf<String>()) }
    var shareLocation by rememberSaveable { mutableStateOf(false) }
    var confirmation by remember { mutableStateOf(false) }
    // Permission-result callback: any single grant is enough, matching `canShareLocation`. If
    // everything is denied, nothing is sent and a notice explains why.
    val sendWithOptionalLocation = { granted: Map<String, Boolean> ->
        if (granted.values.any { it }) {
            model.sendSos(selectedTrustedChats.toSet(), message, shareLocation)
        } else {
            model.notice = "Разрешите геолокацию или отключите координаты для отправки SOS"
        }
    }
    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        sendWithOptionalLocation
    )
    Column(Modifier.fillMaxSize()) {
        Header("SOS-центр", { model.page = Page.Security })
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                message,
                { message = it.take(500) },
                Modifier.fillMaxWidth(),
                label = { Text("SOS-сообщение") },
                minLines = 2
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Добавить координаты", Modifier.weight(1f), color = palette.text)
                Switch(shareLocation, { shareLocation = it })
            }
            Text("Доверенные контакты", color = palette.text, style = MaterialTheme.typography.titleSmall)
            if (trusted.isEmpty()) Text("Нет личных чатов", color = palette.secondary)
            trusted.forEach { chat ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(chat.title, Modifier.weight(1f), color = palette.text)
                    // Builds a new list from `plus`/`minus` and assigns it. Changing the old list
                    // in place would not trigger recomposition.
                    val onCheckedChange = { checked: Boolean ->
                        selectedTrustedChats = ArrayList(
                            if (checked) selectedTrustedChats + chat.id else selectedTrustedChats - chat.id
                        )
                    }
                    Checkbox(
                        checked = chat.id in selectedTrustedChats,
                        onCheckedChange = onCheckedChange
                    )
                }
            }
            Button(
                { confirmation = true },
                Modifier.fillMaxWidth(),
                enabled = selectedTrustedChats.any { id -> trusted.any { it.id == id } } && !model.busy && !model.demo,
                colors = ButtonDefaults.buttonColors(containerColor = palette.error),
                content = { Icon(Icons.Rounded.WarningAmber, null); Text("  Отправить SOS") }
            )
        }
    }
    // Uses `remember`, not `rememberSaveable`, so an open dialog closes when the screen is
    // recreated.
    if (confirmation) AlertDialog(
        onDismissRequest = { confirmation = false },
        confirmButton = {
            TextButton({
                confirmation = false
                // Permission is asked only when coordinates are switched on and neither permission
                // is held. In every other case sending happens directly.
                if (shareLocation && !context.canShareLocation()) {
                    locationPermission.launch(locationPermissions)
                } else {
                    model.sendSos(selectedTrustedChats.toSet(), message, shareLocation)
                }
            }) { Text("Отправить") }
        },
        dismissButton = { TextButton({ confirmation = false }) { Text("Отмена") } },
        title = { Text("Отправить SOS?") },
        text = {
            val selected = trusted.filter { selectedTrustedChats.contains(it.id) }.joinToString(", ") { it.title }
            Text((if (shareLocation) "Сообщение с координатами получат: " else "Сообщение получат: ") + "$selected.")
        }
    )
}
