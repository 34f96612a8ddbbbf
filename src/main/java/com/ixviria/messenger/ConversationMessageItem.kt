/*
 * Renders one row of a lazy conversation list: an optional day header, then a message bubble
 * aligned to the right for the user's own messages and to the left otherwise, and possibly a time
 * label under it. The constructor holds the row's data, the model and the shared mutable states
 * for the message menu and the media previews. These states go into the handler objects built for
 * each bubble, so every row writes to the same states.
 */
package com.ixviria.messenger

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal class ConversationMessageItem(
    private val items: List<Message>,
    private val model: MessengerModel,
    private val reversed: List<Message>,
    private val palette: Palette,
    private val chat: Chat,
    private val context: Context,
    private val messageMenu: MutableState<Message?>,
    private val videoPreview: MutableState<ByteArray?>,
    private val preview: MutableState<android.graphics.Bitmap?>,
    private val voicePreview: MutableState<ByteArray?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // When no account is loaded, the author is compared against null.
        val mine = message.author == model.account?.id
        val createdAt = date(message.time)
        // If date returns null, both day and createdAt are null, so the row shows no header and is
        // never marked read.
        val day = createdAt?.atZone(ZoneId.systemDefault())?.toLocalDate()
        // Day of the neighbouring (older) message; a date header is shown when the day changes.
        val prevDay = reversed.getOrNull(index + 1)?.time?.let(::date)?.atZone(ZoneId.systemDefault())?.toLocalDate()
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            // Day headers are hidden while message search is shown.
            if (day != null && day != prevDay && !model.showMessageSearch) {
                // Today's date shows a fixed word; any other day shows the day number and the full
                // month name in Russian.
                Text(
                    text = if (day == LocalDate.now()) "Сегодня" else day.format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru"))),
                    color = palette.secondary,
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(start = 0.dp, top = 5.dp, end = 0.dp, bottom = 13.dp),
                )
            }
            Box(contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart, modifier = Modifier.fillMaxWidth()) {
                // The bubble column takes at most 82% of the row width, and wrapContentWidth then
                // pushes the narrower content to the author's side.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = if (mine) Alignment.End else Alignment.Start, modifier = Modifier.fillMaxWidth(0.82f).wrapContentWidth(if (mine) Alignment.End else Alignment.Start)) {
                    val peer = chat.peerReadAt?.let { date(it) }
                    // Own message counts as read once the peer has read up to its time.
                    val read = mine && peer != null && createdAt != null && peer >= createdAt
                    // The keyed remember calls keep the same handler instances across
                    // recompositions and rebuild them only when the message, model or context
                    // changes.
                    MessageBubble(
                        model,
                        message,
                        mine,
                        read,
                        remember(message) { MessageMenuDismiss(message, messageMenu) },
                        remember(model, context, message) { MediaViewHandler(message, model, context, videoPreview, preview, voicePreview) },
                        remember(model, message) { ReplyHandler(model, message) },
                    )
                    // Time is shown under the newest own plain-text message only.
                    if (mine && index == 0 && chat.id != "favorites" && message.getSimpleText()) {
                        Box(contentAlignment = Alignment.TopStart, modifier = Modifier.padding(start = 0.dp, top = 2.dp, end = 5.dp, bottom = 0.dp)) {
                            MessageTime(
                                message,
                                mine,
                                read,
                            )
                        }
                    }
                }
            }
        }
    }
}
