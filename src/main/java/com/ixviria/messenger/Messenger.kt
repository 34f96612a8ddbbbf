/*
 * Draws the app's top-level screen from the state in MessengerModel, and adds Context helpers for
 * sharing text, opening received files and reading picked attachments. Messenger shows one screen
 * per recomposition through an ordered when, so the lock, an active call, restoring and sign-in
 * take precedence over navigation state. The back handler dismisses the topmost open layer in the
 * same order. Notices from the model appear as snackbars and are then cleared on the model.
 */
package com.ixviria.messenger

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

@Composable
fun Messenger(
    model: MessengerModel,
    updateState: ApkUpdateState,
    onUpdate: (ApkUpdateState) -> Unit
) {
    val c = LocalPalette.current
    val snackbar = remember { SnackbarHostState() }
    val currentNotice = model.notice
    // Keyed on the notice value, so a new notice restarts the effect; the same string set twice in
    // a row is not shown again until the notice has been cleared.
    LaunchedEffect(currentNotice) {
        currentNotice?.let {
            snackbar.showSnackbar(it)
            // Clear the notice only if no newer one replaced it meanwhile
            if (model.notice == it) model.notice = null
        }
    }
    val chat = model.chat
    val peer = model.peerProfile
    // Back is disabled behind the passcode lock so it cannot bypass it, and when no layer is open.
    // Its branches mirror the screen order below: ending a call comes before closing a peer
    // profile, then the chat, and otherwise the page is replaced by parentPage.
    BackHandler(enabled = !model.passcode.locked && (model.calls.active != null || chat != null || model.page != null || peer != null)) {
        when {
            model.calls.active != null -> model.calls.end()
            model.peerProfile != null -> model.peerProfile = null
            model.chat != null -> model.closeChat()
            else -> model.page = parentPage(model.page)
        }
    }
    Box(Modifier.fillMaxSize().background(if (model.account == null) AuthColors.background else c.background).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Column(Modifier.fillMaxSize()) {
            // The banner is hidden in demo mode, while restoring, behind the lock, inside a chat
            // and during a call.
            if (!model.demo && !model.restoring && !model.passcode.locked && chat == null && model.calls.active == null) UpdateBanner(updateState, onUpdate)
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Branch order is precedence. With a chat open and a call active, CallScreen wins.
                // Reports opens only for a verified account; otherwise that page falls through to
                // SettingsDetail.
                when {
                    model.passcode.locked -> PasscodeScreen(model.passcode, false)
                    model.calls.active != null -> CallScreen(model.calls, model.calls.active!!)

                    model.restoring -> Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(Modifier.size(26.dp), strokeWidth = 2.dp)
                        Text("Открываем Vova Messenger…", color = c.text)
                    }

                    model.account == null -> AuthScreen(model)
                    peer != null -> PeerScreen(model, peer)
                    // key(chat.id) drops Conversation's remembered state when the open chat
                    // changes.
                    chat != null -> key(chat.id) { Conversation(model, chat) }
                    model.page == Page.NewChat -> NewChatScreen(model)
                    model.page == Page.Calls -> CallHistoryScreen(model)
                    model.page == Page.Reports && model.account?.verified == true -> AdminReportsScreen(model)
                    model.page == Page.BusinessCard -> BusinessCardScreen(model)
                    model.page == Page.Sos -> SosScreen(model)
                    model.page == Page.Passcode -> PasscodeScreen(model.passcode, true) { model.page = Page.Security }
                    model.page == Page.GlobalSearch -> GlobalSearch(model)
                    model.page != null -> SettingsDetail(model, model.page!!, updateState)
                    model.tab == Tab.Chats -> ChatList(model)
                    model.tab == Tab.Contacts -> Contacts(model)
                    else -> Settings(model)
                }
            }

        }
        if (model.busy) {
            LinearProgressIndicator(Modifier.align(Alignment.TopCenter).fillMaxWidth())
        }
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 66.dp))
    }
}

@Composable
private fun UpdateBanner(state: ApkUpdateState, onUpdate: (ApkUpdateState) -> Unit) {
    val c = LocalPalette.current
    // Only the Available and Confirm states render a banner; any other state returns before
    // anything is drawn.
    val text = when (state) {
        is ApkUpdateState.Available -> "Доступна версия ${state.release.name}"
        is ApkUpdateState.Confirm -> "Android запрашивает подтверждение"
        else -> return
    }
    val button = if (state is ApkUpdateState.Confirm) "Подтвердить" else "Обновить"
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp).background(c.background, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = c.text, style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = { onUpdate(state) }) { Text(button) }
    }
}

fun Context.shareText(text: String) {
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
}

fun Context.openBytes(media: Media, bytes: ByteArray) {
    // Characters other than letters, digits, space, dot, underscore and hyphen become underscores.
    // Leading and trailing dots and spaces are stripped, the length is capped at 120, and a blank
    // result gets a default name. For example, '../a?b.pdf' becomes '_a_b.pdf'.
    val safeName = (media.name ?: "Вложение.${media.extension}")
        .replace(Regex("[^\\p{L}\\p{N} ._-]"), "_")
        .trim('.', ' ')
        .take(120)
        .ifBlank { "Файл" }
    // A random subfolder per call keeps files with equal names from overwriting each other.
    val directory = File(cacheDir, "shared/${UUID.randomUUID()}").also { it.mkdirs() }
    val file = File(directory, safeName).also { it.writeBytes(bytes) }
    // The authority is packageName plus '.files'; getUriForFile throws if the file lies outside
    // that provider's configured paths.
    val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(media.extension.lowercase()) ?: "application/octet-stream"
    startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), safeName))
}

fun Context.readUploads(uris: List<Uri>, photo: Boolean): List<Upload> {
    // The count check runs before distinct(), so duplicate URIs still count toward the 9 or 12
    // limit.
    val limit = if (photo) 9 else 12
    require(uris.size <= limit) { "Можно прикрепить до $limit файлов" }
    // Size budget shared by all selected files
    var budget = 30 * 1024 * 1024
    return uris.distinct().map { uri ->
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        val type = contentResolver.getType(uri)
        // The MIME type is tried first, then the display name's suffix if it is 1 to 12 lowercase
        // letters or digits, else 'bin'. For example, with no MIME type the name 'Scan.PDF' gives
        // 'pdf', and a name without a dot gives 'bin'.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
            ?: name?.substringAfterLast('.', "bin")?.lowercase()?.takeIf { it.matches(Regex("[a-z0-9]{1,12}")) }
            ?: "bin"
        // In photo mode any non-image or untyped URI aborts the whole batch.
        require(!photo || type?.startsWith("image/") == true) { "Выберите фотографии" }
        val bytes = contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count == -1) break
                budget -= count
                require(budget >= 0) { "Суммарный размер вложений должен быть не больше 30 МБ" }
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        } ?: error("Не удалось открыть вложение")
        // Photos carry no name; other names have slashes, backslashes, colons and control
        // characters replaced with underscores.
        Upload(bytes, extension, if (photo) null else name?.replace(Regex("[/\\\\:\\p{Cntrl}]"), "_"))
    }
}
