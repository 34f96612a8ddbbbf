package com.ixviria.messenger

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private val expiryChoices = listOf(0 to "Выключен", 30 to "30 секунд", 300 to "5 минут", 3600 to "1 час", 86400 to "1 день")
private val reactionChoices = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** The open chat: header, pinned bar, messages, the reply or edit strip and the composer. */
@Composable
fun Conversation(model: MessengerModel, chat: Chat) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()
    val messageMenu = remember { mutableStateOf<Message?>(null) }
    val videoPreview = remember { mutableStateOf<ByteArray?>(null) }
    val preview = remember { mutableStateOf<Bitmap?>(null) }
    val voicePreview = remember { mutableStateOf<ByteArray?>(null) }
    val pending = remember { mutableStateOf(emptyList<Upload>()) }
    val pendingMarker = remember { mutableStateOf<String?>(null) }
    var attachMenu by remember { mutableStateOf(false) }
    var timerMenu by remember { mutableStateOf(false) }
    var poll by remember { mutableStateOf<Pair<String, String>?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var forwarding by remember { mutableStateOf<Message?>(null) }
    val recorder = remember { NoteRecorder(context) }
    DisposableEffect(recorder) { RecorderCancelOnDispose(recorder) }
    val startCall = if (chat.type == "private" && chat.peer != null) rememberStartCall(model.calls, chat) else null
    val reversed = model.displayedMessages().asReversed()

    fun pick(uris: List<Uri>, photos: Boolean) {
        if (uris.isEmpty()) return
        scope.launch {
            try { pending.value = pickUploads(context, uris, photos); pendingMarker.value = null } catch (e: CancellationException) { throw e } catch (e: Exception) { model.notice = errorText(e) }
        }
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { pick(it, true) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { pick(it, false) }
    var circleFile by remember { mutableStateOf<File?>(null) }
    val circleCapture = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        val file = circleFile ?: return@rememberLauncherForActivityResult
        circleFile = null
        if (ok) scope.launch { captureCircleVideo(model, file, pending, pendingMarker) } else file.delete()
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) model.notice = "Разрешите доступ к микрофону"
    }

    LaunchedEffect(model.jumpTarget, reversed.size) {
        val target = model.jumpTarget ?: return@LaunchedEffect
        val index = reversed.indexOfFirst { it.id == target }
        if (index >= 0) { scrollListToItem(list, index); model.jumpTarget = null }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ model.closeChat() }) { Icon(NavigationIcons.back, "Назад", tint = p.accent) }
            Row(Modifier.weight(1f).clickable(enabled = chat.peer != null) { model.showProfile(chat) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Avatar(chat.title, 36, chat.peer?.avatar)
                Column {
                    Text(chat.title, color = p.text, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    val subtitle = when {
                        chat.peer != null -> "@${chat.peer.username}"
                        chat.type == "favorites" -> "только на этом устройстве"
                        else -> "участников: ${chat.members}"
                    }
                    Text(subtitle, color = p.secondary, fontSize = 12.sp, maxLines = 1)
                }
            }
            if (startCall != null) IconButton(startCall) { Icon(Icons.Outlined.Call, "Позвонить", tint = p.accent) }
            IconButton({ model.showMessageSearch = !model.showMessageSearch; model.messageQuery = "" }) { Icon(NavigationIcons.search, "Поиск", tint = p.accent) }
            if (chat.type != "favorites") Box {
                IconButton({ timerMenu = true }) { Icon(Icons.Outlined.Timer, "Таймер сообщений", tint = if (model.expiry > 0) p.error else p.accent) }
                DropdownMenu(timerMenu, { timerMenu = false }) {
                    expiryChoices.forEach { (seconds, title) -> DropdownMenuItem({ Text(if (model.expiry == seconds) "✓ $title" else title) }, { model.changeExpiry(seconds); timerMenu = false }) }
                }
            }
        }
        if (model.showMessageSearch) SearchBox(model.messageQuery, { model.messageQuery = it }, "Поиск в чате", Modifier.fillMaxWidth().padding(horizontal = 12.dp))
        val pinnedMessages = model.messages.filter { it.id in model.pins }
        if (pinnedMessages.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().background(p.surface).horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                pinnedMessages.forEach { message ->
                    Text("📌 " + MessageFormat.preview(message.body).ifBlank { "Вложение" }.take(40), Modifier.clickable { model.jumpTarget = message.id }, color = p.text, fontSize = 13.sp, maxLines = 1)
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (model.loadingMessages && reversed.isEmpty()) Text("Загрузка…", Modifier.align(Alignment.Center), color = p.secondary)
            val item = ConversationMessageItem(reversed, model, reversed, p, chat, context, messageMenu, videoPreview, preview, voicePreview)
            LazyColumn(Modifier.fillMaxSize(), state = list, reverseLayout = true, contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(reversed.size, key = { reversed[it].id }) { index -> item(this, index) }
            }
        }
        val strip = model.editing?.let { "Редактирование: " + MessageFormat.preview(it.body) } ?: model.replying?.let { "Ответ: " + MessageFormat.preview(it.body) }
        if (strip != null) {
            Row(Modifier.fillMaxWidth().background(p.surface).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(strip, Modifier.weight(1f), color = p.text, fontSize = 13.sp, maxLines = 1)
                IconButton({ if (model.editing != null) model.draft = ""; model.editing = null; model.replying = null }) { Icon(Icons.Outlined.Close, "Отменить", tint = p.secondary) }
            }
        }
        if (pending.value.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(pendingMarker.value?.let { "📹 Видеосообщение" } ?: "Вложений: ${pending.value.size}", Modifier.weight(1f), color = p.text)
                IconButton({ pending.value = emptyList(); pendingMarker.value = null }, content = closeIcon)
            }
        }
        if (!chat.canPost) {
            Text("В этом канале пишут только администраторы", Modifier.fillMaxWidth().padding(16.dp), color = p.secondary)
        } else Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton({ attachMenu = true }) { Icon(Icons.Outlined.AttachFile, "Прикрепить", tint = p.accent) }
                DropdownMenu(attachMenu, { attachMenu = false }) {
                    DropdownMenuItem({ Text("Фото") }, { attachMenu = false; photoPicker.launch("image/*") })
                    DropdownMenuItem({ Text("Файлы") }, { attachMenu = false; filePicker.launch(arrayOf("*/*")) })
                    DropdownMenuItem({ Text("Видеосообщение") }, {
                        attachMenu = false
                        val file = File(context.cacheDir, "shared/circle-${UUID.randomUUID()}.mp4").also { it.parentFile?.mkdirs() }
                        circleFile = file
                        circleCapture.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
                    })
                    if (chat.type != "favorites") DropdownMenuItem({ Text("Опрос") }, { attachMenu = false; poll = "" to "" })
                    if (chat.type != "favorites") DropdownMenuItem({ Text("Совместная заметка") }, { attachMenu = false; note = model.messages.lastOrNull { MessageFormat.note(it.body) != null }?.let { MessageFormat.note(it.body) }.orEmpty() })
                }
            }
            OutlinedTextField(model.draft, { model.draft = it }, Modifier.weight(1f), placeholder = { Text("Сообщение") }, maxLines = 5, shape = RoundedCornerShape(20.dp))
            if (model.draft.isBlank() && pending.value.isEmpty()) {
                // Hold to record a voice note; it is sent on release.
                Box(Modifier.size(48.dp).pointerInput(Unit) {
                    detectTapGestures(onPress = {
                        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            micPermission.launch(Manifest.permission.RECORD_AUDIO)
                            return@detectTapGestures
                        }
                        val started = runCatching { recorder.start() }.onFailure { model.notice = "Не удалось начать запись" }.isSuccess
                        val released = tryAwaitRelease()
                        if (!started) return@detectTapGestures
                        if (!released) { recorder.cancel(); return@detectTapGestures }
                        runCatching { recorder.finish() }.onSuccess { (bytes, seconds) ->
                            model.send(listOf(Upload(bytes, "m4a", null)), "[voice:$seconds]")
                        }.onFailure { model.notice = "Запись не удалась" }
                    })
                }, contentAlignment = Alignment.Center) { Icon(NavigationIcons.microphone, "Голосовое сообщение", tint = p.accent) }
            } else {
                IconButton({
                    val uploads = pending.value
                    model.send(uploads, pendingMarker.value ?: model.draft) { pending.value = emptyList(); pendingMarker.value = null }
                }, Modifier.background(p.accent, CircleShape)) { Icon(NavigationIcons.send, "Отправить", tint = androidx.compose.ui.graphics.Color.White) }
            }
        }
    }

    messageMenu.value?.let { message -> MessageMenu(model, message, { messageMenu.value = null }) { forwarding = it } }
    forwarding?.let { message ->
        AlertDialog(
            properties = formDialog,
            onDismissRequest = { forwarding = null },
            title = { Text("Переслать") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    (listOf(model.favorites) + model.chats).forEach { target ->
                        Text(target.title, Modifier.fillMaxWidth().clickable { model.forward(message, target); forwarding = null }.padding(vertical = 10.dp), color = p.text)
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton({ forwarding = null }, content = cancelTextButton) },
        )
    }
    poll?.let { (question, options) ->
        AlertDialog(
            properties = formDialog,
            onDismissRequest = { poll = null },
            title = { Text("Опрос") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(question, { poll = it to options }, label = { Text("Вопрос") })
                    OutlinedTextField(options, { poll = question to it }, label = { Text("Варианты, по одному в строке") }, minLines = 3)
                }
            },
            confirmButton = {
                val choices = options.lines().map { it.trim() }.filter { it.isNotEmpty() }.take(MessageFormat.votes.size)
                TextButton({ model.send(text = MessageFormat.makePoll(question.trim(), choices)); poll = null }, enabled = question.isNotBlank() && choices.size >= 2, content = sendButton)
            },
            dismissButton = { TextButton({ poll = null }, content = cancelTextButton) },
        )
    }
    note?.let { text ->
        AlertDialog(
            properties = formDialog,
            onDismissRequest = { note = null },
            title = { Text("Совместная заметка") },
            text = { OutlinedTextField(text, { note = it }, label = { Text("Текст заметки") }, minLines = 4) },
            confirmButton = { TextButton({ model.updateNote(text); note = null }, enabled = text.isNotBlank(), content = saveButton) },
            dismissButton = { TextButton({ note = null }, content = closeTextButton) },
        )
    }
    preview.value?.let { bitmap ->
        AlertDialog(properties = formDialog, onDismissRequest = { preview.value = null }, confirmButton = { TextButton({ preview.value = null }, content = closeTextButton) },
            text = { Image(bitmap.asImageBitmap(), "Фото", Modifier.fillMaxWidth(), contentScale = ContentScale.Fit) })
    }
    videoPreview.value?.let { bytes -> VideoPreview(bytes) { videoPreview.value = null } }
    voicePreview.value?.let { bytes -> VoicePlayer(bytes) { voicePreview.value = null } }
}

/** Long press on a message: reactions, reply, edit, forward, pin and delete. */
@Composable
private fun MessageMenu(model: MessengerModel, message: Message, close: () -> Unit, forward: (Message) -> Unit) {
    val p = LocalPalette.current
    val mine = message.author == model.account?.id
    val react = remember(model, message) { EmojiReactionHandler(model, message) }
    AlertDialog(
        properties = formDialog,
        onDismissRequest = close,
        confirmButton = {},
        dismissButton = { TextButton(close, content = cancelTextButton) },
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    reactionChoices.forEach { emoji -> Text(emoji, Modifier.clickable { react(emoji); close() }.padding(6.dp), fontSize = 24.sp) }
                }
                @Composable
                fun action(text: String, danger: Boolean = false, run: () -> Unit) =
                    Text(text, Modifier.fillMaxWidth().clickable { run(); close() }.padding(vertical = 10.dp), color = if (danger) p.error else p.text)
                if (model.chat?.type != "favorites") Box(Modifier.fillMaxWidth().clickable { ReplyHandler(model, message)(); close() }.padding(vertical = 10.dp)) { replyText() }
                if ((mine || model.chat?.type == "favorites") && !message.encrypted) action("Изменить") { model.editing = message; model.replying = null; model.draft = MessageFormat.split(message.body).second.replace(Regex("^\\[ttl:\\d+]"), "") }
                action("Переслать") { forward(message) }
                action(if (message.id in model.pins) "Открепить" else "Закрепить") { model.togglePin(message) }
                action("Удалить у меня", true) { model.remove(message, false) }
                if (mine && model.chat?.type != "favorites") action("Удалить у всех", true) { model.remove(message, true) }
            }
        },
    )
}

/** Sets the message as the one the composer replies to. */
internal class ReplyHandler(private val model: MessengerModel, private val message: Message) : () -> Unit {
    override fun invoke() {
        model.editing = null
        model.replying = message
    }
}

/** A plain text message: no attachment, voice or circle note, poll or shared note. */
fun Message.getSimpleText(): Boolean =
    attachments.isEmpty() && MessageFormat.voiceSeconds(body) == null && MessageFormat.videoSeconds(body) == null &&
        MessageFormat.poll(body) == null && MessageFormat.note(body) == null

@Composable
fun MessageBubble(model: MessengerModel, message: Message, mine: Boolean, read: Boolean, onMenu: () -> Unit, onMedia: (Media) -> Unit, onReply: () -> Unit) {
    val p = LocalPalette.current
    val (quote, text) = MessageFormat.split(message.body)
    val poll = MessageFormat.poll(message.body)
    val note = MessageFormat.note(message.body)
    val voice = MessageFormat.voiceSeconds(message.body)
    val circle = MessageFormat.videoSeconds(message.body)
    Column(
        Modifier.widthIn(max = 320.dp).background(if (mine) p.outgoing else p.incoming, RoundedCornerShape(18.dp))
            .combinedClickable(onLongClick = onMenu, onDoubleClick = onReply) {}.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (model.scamGuard && !mine && MessageFormat.looksLikeScam(message.body)) {
            Text("⚠️ Похоже на мошенничество: не сообщайте коды и не переводите деньги", color = p.error, fontSize = 13.sp)
        }
        quote?.let { Text("» $it", color = p.secondary, fontSize = 13.sp, maxLines = 2) }
        when {
            message.encrypted -> Text("🔒 Сообщение не удалось расшифровать", color = p.secondary)
            voice != null -> Text("▶ Голосовое сообщение, $voice с", Modifier.clickable { message.attachments.firstOrNull()?.let(onMedia) }, color = p.text)
            circle != null -> Text("▶ Видеосообщение, $circle с", Modifier.clickable { message.attachments.firstOrNull()?.let(onMedia) }, color = p.text)
            poll != null -> {
                Text("📊 ${poll.question}", color = p.text, fontWeight = FontWeight.SemiBold)
                poll.options.forEachIndexed { index, option ->
                    val vote = MessageFormat.votes[index]
                    val count = message.reactions[vote]?.size ?: 0
                    // A closed poll shows its results only.
                    Text("$vote $option — $count", Modifier.clickable(enabled = !poll.closed) { model.react(message, vote) }.padding(vertical = 3.dp), color = p.text)
                }
                if (poll.closed) Text("Опрос завершён", color = p.secondary, fontSize = 12.sp)
            }
            note != null -> {
                val latest = model.messages.lastOrNull { MessageFormat.note(it.body) != null }?.id == message.id
                Text("📝 Совместная заметка" + if (latest) "" else " (старая версия)", color = p.secondary, fontSize = 13.sp)
                Text(note, color = p.text)
            }
            else -> {
                message.attachments.forEach { media -> Attachment(model, media, onMedia) }
                if (text.isNotBlank()) Text(MessageFormat.preview(text), color = p.text)
            }
        }
        if (message.reactions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                message.reactions.filterKeys { poll == null || it !in MessageFormat.votes }.forEach { (emoji, users) ->
                    Text("$emoji ${users.size}", Modifier.background(p.surface, RoundedCornerShape(10.dp)).clickable { model.react(message, emoji) }.padding(horizontal = 6.dp, vertical = 2.dp), color = p.text, fontSize = 13.sp)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (message.edited) Text("изменено", color = p.secondary, fontSize = 11.sp)
            if (!message.getSimpleText() || !mine) MessageTime(message, mine, read)
        }
    }
}

@Composable
private fun Attachment(model: MessengerModel, media: Media, onMedia: (Media) -> Unit) {
    val p = LocalPalette.current
    if (isPhoto(media)) {
        val thumbnail by produceState<Bitmap?>(null, media.path) { value = runCatching { model.thumbnail(media) }.getOrNull() }
        Box(Modifier.size(200.dp).background(p.surface, RoundedCornerShape(12.dp)).clickable { onMedia(media) }, contentAlignment = Alignment.Center) {
            thumbnail?.let { Image(it.asImageBitmap(), media.name ?: "Фото", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) } ?: Text("Фото", color = p.secondary)
        }
    } else {
        Text("📎 ${media.name ?: "Вложение.${media.extension}"}", Modifier.clickable { onMedia(media) }, color = p.accent)
    }
}

private val bubbleTime = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/** The time of a message, with read ticks on one's own: one when sent, two once the peer read it. */
@Composable
fun MessageTime(message: Message, mine: Boolean, read: Boolean) {
    val time = date(message.time)?.let(bubbleTime::format).orEmpty()
    Text(if (mine) "$time ${if (read) "✓✓" else "✓"}" else time, color = LocalPalette.current.secondary, fontSize = 11.sp)
}

@Composable
private fun VideoPreview(bytes: ByteArray, close: () -> Unit) {
    val context = LocalContext.current
    val file = remember(bytes) { File.createTempFile("circle-play-", ".mp4", context.cacheDir) }
    DisposableEffect(file) { FileDeleteOnDispose(file) }
    val ready by produceState(false, file) { writeCircleVideo(file, bytes); value = true }
    AlertDialog(properties = formDialog, onDismissRequest = close, confirmButton = { TextButton(close, content = closeTextButton) }, text = {
        if (ready) AndroidView({ VideoView(it).apply { setVideoPath(file.absolutePath); start() } }, Modifier.size(260.dp))
    })
}

@Composable
private fun VoicePlayer(bytes: ByteArray, close: () -> Unit) {
    val context = LocalContext.current
    LaunchedEffect(bytes) {
        val file = voicePreviewFile(context, bytes)
        val player = MediaPlayer()
        try {
            player.setDataSource(file.absolutePath)
            player.setOnCompletionListener { close() }
            player.prepare()
            player.start()
            kotlinx.coroutines.awaitCancellation()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            close()
        } finally {
            player.release()
            file.delete()
        }
    }
    AlertDialog(properties = formDialog, onDismissRequest = close, confirmButton = { TextButton(close, content = closeTextButton) }, text = { Text("▶ Воспроизведение голосового сообщения") })
}
