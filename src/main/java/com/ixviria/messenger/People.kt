package com.ixviria.messenger

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Find people, start a chat, create a group or a channel, or join one by link or name. */
@Composable
fun NewChatScreen(model: MessengerModel) {
    val p = LocalPalette.current
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var people by remember { mutableStateOf(emptyList<Person>()) }
    var creating by remember { mutableStateOf(false) }
    var joining by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(query) {
        // Fewer than two letters ask the server nothing.
        if (query.trim().trimStart('@').length < 2) { people = emptyList(); return@LaunchedEffect }
        delay(300)
        people = try { model.searchPeople(query) } catch (e: CancellationException) { throw e } catch (e: Exception) { model.notice = errorText(e); emptyList() }
    }
    Column(Modifier.fillMaxSize()) {
        Header("Новый чат") { model.page = null }
        SearchBox(query, { query = it }, "Имя или @ник", Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ creating = true }) { Text("Создать группу или канал") }
            TextButton({ joining = "" }, content = joinByLinkOrNameText)
        }
        LazyColumn(Modifier.weight(1f)) {
            items(people.size, key = { NewChatKeySelector({ NewChatPersonId(it as Person) }, people, it)!! }, contentType = { NewChatContentTypeSelector(NewChatDefaultKey, people, it) }) { index ->
                NewChatItemContent(model, people, this, index)
            }
            if (query.trim().length >= 2 && people.isEmpty()) item { Text("Никого не нашли", Modifier.padding(18.dp), color = p.secondary) }
        }
    }
    if (creating) {
        var name by remember { mutableStateOf("") }
        var channel by remember { mutableStateOf(false) }
        var public by remember { mutableStateOf(false) }
        var username by remember { mutableStateOf("") }
        AlertDialog(
            properties = formDialog,
            onDismissRequest = { creating = false },
            title = { Text(if (channel) "Новый канал" else "Новая группа") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text("Название") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(!channel, { channel = false }, { Text("Группа") })
                        FilterChip(channel, { channel = true }, { Text("Канал") })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Публичный", Modifier.weight(1f), color = p.text)
                        Switch(public, { public = it })
                    }
                    if (public) OutlinedTextField(username, { username = it }, label = { Text("Публичное имя") }, singleLine = true)
                    else Text("Вступить можно будет по ссылке-приглашению", color = p.secondary, fontSize = 13.sp)
                }
            },
            confirmButton = {
                TextButton({
                    creating = false
                    model.createGroup(name, if (channel) "channel" else "group", public, username, ShareTextAction(context))
                }, enabled = name.isNotBlank() && (!public || username.isNotBlank())) { Text("Создать") }
            },
            dismissButton = { TextButton({ creating = false }, content = cancelTextButton) },
        )
    }
    joining?.let { text ->
        AlertDialog(
            properties = formDialog,
            onDismissRequest = { joining = null },
            title = { Text("Вступить") },
            text = { OutlinedTextField(text, { joining = it }, label = { Text("Ссылка-приглашение или имя") }) },
            confirmButton = { TextButton({ model.join(text); joining = null }, enabled = text.isNotBlank()) { Text("Вступить") } },
            dismissButton = { TextButton({ joining = null }, content = cancelTextButton) },
        )
    }
}

/** The people one has private chats with, and the phone's contacts to invite. */
@Composable
fun Contacts(model: MessengerModel) {
    val p = LocalPalette.current
    val context = LocalContext.current
    var allowed by remember { mutableStateOf(context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) }
    var phone by remember { mutableStateOf(emptyList<LocalContact>()) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    LaunchedEffect(allowed) {
        if (allowed) phone = try { loadContacts(context) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
    }
    val pairs = model.chats.filter { it.type == "private" && it.peer != null }.map { it.peer!! to it }
    Column(Modifier.fillMaxSize()) {
        Header("Контакты", null)
        LazyColumn(Modifier.weight(1f)) {
            item(content = vovaMessengerSection)
            items(pairs.size, key = { ContactsPairKeySelector({ (it as Pair<*, *>).second.let { chat -> (chat as Chat).id } }, pairs, it)!! }, contentType = { ContactsPairContentTypeSelector(ContactsDefaultContentType, pairs, it) }) { index ->
                ContactsPairItemContent(model, pairs, this, index)
            }
            if (pairs.isEmpty()) item { Text("Здесь появятся люди, с которыми вы переписываетесь", Modifier.padding(18.dp), color = p.secondary) }
            item { SectionName("Телефон") }
            if (!allowed) item { Button({ permission.launch(Manifest.permission.READ_CONTACTS) }, Modifier.padding(horizontal = 18.dp), content = allowContactsAccessText) }
            items(phone.size, contentType = { ContactsContentTypeSelector(ContactsDefaultContentType, phone, it) }) { index ->
                ContactsItemContent(phone, context, this, index)
            }
        }
        Tabs(model)
    }
}

/** A person's profile from a private chat: details, shared media, call, share, block and report. */
@Composable
fun PeerScreen(model: MessengerModel, peer: Chat) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val person = peer.peer ?: return
    var media by remember { mutableStateOf<List<Media>?>(null) }
    var confirmBlock by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf<String?>(null) }
    val startCall = rememberStartCall(model.calls, peer)
    val blocked = model.blocked.any { it.id == person.id }
    LaunchedEffect(peer.id) {
        model.fetchBlocking()
        media = try { model.profileMedia(peer) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
    }
    Column(Modifier.fillMaxSize()) {
        Header("Профиль") { model.peerProfile = null }
        LazyColumn(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            item {
                Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Avatar(person.name, 96, person.avatar)
                    Text(person.name, color = p.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    Text("@${person.username}", color = p.secondary)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button({ model.peerProfile = null; if (model.chat?.id != peer.id) model.selectChat(peer) }) { Text("Написать") }
                        OutlinedButton(startCall) { Text("Позвонить") }
                    }
                    TextButton({ context.shareText("@${person.username}") }, content = { shareNameText() })
                    if (blocked) TextButton({ model.block(person, undo = true) }) { Text("Разблокировать") }
                    else TextButton({ confirmBlock = true }, content = { blockText() })
                    TextButton({ reporting = "" }, content = { reportText() })
                }
            }
            item { SectionName("Медиа и файлы") }
            val shared = media.orEmpty()
            if (media != null && shared.isEmpty()) item { Text("Нет вложений", Modifier.padding(18.dp), color = p.secondary) }
            val row = PeerItemContent(shared, model, context)
            val key = PeerItemKey({ PeerMediaPath(it as Media) }, shared)
            items(shared.size, key = { key(it)!! }, contentType = PeerItemContentType(PeerItemNullType, shared)) { index ->
                row(this, index)
            }
        }
    }
    if (confirmBlock) AlertDialog(
        properties = formDialog,
        onDismissRequest = { confirmBlock = false },
        title = blockText,
        text = userCannotSendMessagesText,
        confirmButton = { TextButton({ confirmBlock = false; model.block(person) }, content = { blockText() }) },
        dismissButton = { TextButton({ confirmBlock = false }, content = cancelTextButton) },
    )
    reporting?.let { reason ->
        AlertDialog(
            properties = formDialog,
            onDismissRequest = { reporting = null },
            title = reportText,
            text = { OutlinedTextField(reason, { reporting = it }, label = { Text("Причина") }) },
            confirmButton = { TextButton({ model.report(peer, reason.trim()); reporting = null }, enabled = reason.isNotBlank(), content = sendButton) },
            dismissButton = { TextButton({ reporting = null }, content = cancelTextButton) },
        )
    }
}
