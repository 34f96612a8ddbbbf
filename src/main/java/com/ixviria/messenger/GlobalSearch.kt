/*
 * Shows a message search screen over the model's chats. The query text lives in the model, while
 * the chosen result kind and chat filter are local remembered state. Each recomposition passes
 * those three values to model.searchResults, so typing or tapping a chip reruns the search.
 * Results are (chat, message) pairs drawn as tappable rows that hand the chat and message id to
 * model.selectChat. The header's back action leaves by setting model.page to null.
 */
package com.ixviria.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GlobalSearch(model: MessengerModel) {
    val palette = LocalPalette.current
    // Kind and chat filter survive recomposition through remember but reset when the screen leaves
    // composition, unlike the query, which the model holds.
    val kind = remember { mutableStateOf(SearchKind.All) }
    val chatId = remember { mutableStateOf<String?>(null) }
    // Computed straight in the composable body with no caching, so the search runs again on every
    // recomposition.
    val items = model.searchResults(model.searchQuery, kind.value, chatId.value)

    Column(Modifier.fillMaxSize()) {
        Header("Поиск в сообщениях") { model.page = null }
        SearchBox(model.searchQuery, { model.searchQuery = it }, "Поиск по всем чатам", Modifier.fillMaxWidth().padding(horizontal = 16.dp))

        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per SearchKind entry in declaration order; since kind holds a single value,
            // exactly one chip shows as selected.
            SearchKind.entries.forEach { item ->
                FilterChip(
                    selected = kind.value == item,
                    onClick = { kind.value = item },
                    label = { Text(item.title) },
                )
            }
        }
        // Chat chips are the leading null entry, then favorites, then model.chats.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null chat id means "search everywhere"
            (listOf<Pair<String?, String>>(null to "Везде") + (listOf(model.favorites) + model.chats).map { it.id to it.title })
                .forEach { item ->
                    FilterChip(
                        selected = chatId.value == item.first,
                        onClick = { chatId.value = item.first },
                        label = { Text(item.second) },
                    )
                }
        }

        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            if (items.isEmpty()) {
                item {
                    // The hint depends only on query length: "a" (length 1) gives the
                    // two-character hint, while a longer query with no results says nothing was
                    // found in loaded messages.
                    val text = if (model.searchQuery.length < 2) "Введите минимум два символа" else "В загруженных сообщениях ничего не найдено"
                    Text(text, Modifier.padding(14.dp), color = palette.secondary)
                }
            }
            // Keys join chat id and message id, so message 1 in chat a and in chat b stay distinct
            // as "a:1" and "b:1".
            items(items, key = { "${it.first.id}:${it.second.id}" }) { (chat, message) ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { model.selectChat(chat, jumpTo = message.id) }
                        .padding(12.dp),
                ) {
                    Text(chat.title, color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // A blank formatted body falls back to the first attachment's name, or to a
                    // generic label when there are no attachments.
                    Text(
                        MessageFormat.preview(message.body).ifBlank { message.attachments.firstOrNull()?.name ?: "Вложение" },
                        color = palette.secondary,
                        fontSize = 14.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // A divider follows every result row, the last included.
                DividerLine()
            }
        }
    }
}
