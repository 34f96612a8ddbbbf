/*
 * Shows the call log kept in MessengerModel: a header whose back action clears model.page, then
 * either an empty-state placeholder or a lazy list of call records. Each row derives its label
 * from the record's missed and outgoing flags and formats record.time with the shared formatter. A
 * row is clickable only when a chat with the record's peer exists, and tapping it starts a call
 * through rememberStartCall with model.calls. The screen holds no state of its own and reads
 * everything from model on each recomposition.
 */
package com.ixviria.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Built once and shared by every row; withZone lets it format values that carry no zone of their
 * own, using the device's current zone, as day.month · 24-hour time.
 */
private val callTime = DateTimeFormatter.ofPattern("dd.MM · HH:mm").withZone(ZoneId.systemDefault())

@Composable
fun CallHistoryScreen(model: MessengerModel) {
    val palette = LocalPalette.current
    Column(Modifier.fillMaxSize()) {
        // Going back only sets model.page to null; the call history itself is left untouched.
        Header("Звонки", { model.page = null })
        if (model.callHistory.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Outlined.Call, null, Modifier.size(40.dp), tint = palette.secondary)
                    Text("Нет звонков", color = palette.text, fontWeight = FontWeight.SemiBold)
                    Text("Позвонить можно из личного чата", color = palette.secondary, fontSize = 14.sp)
                }
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)) {
                // Rows are keyed by record id so each keeps its remembered call action when the
                // list changes; LazyColumn rejects duplicate keys, so ids must be unique.
                items(model.callHistory, key = { it.id }) { record ->
                    val label = when {
                        /**
                         * Checked first, so a call that is both missed and outgoing is labelled as
                         * missed.
                         */
                        record.missed -> "Пропущенный"
                        record.outgoing -> "Исходящий"
                        else -> "Входящий"
                    }
                    // A call back is only possible when a chat with this peer exists
                    val startCall = model.chats.firstOrNull { it.peer?.id == record.peerId }
                        ?.let { rememberStartCall(model.calls, it) }
                    // With enabled false, rows that have no matching chat ignore taps and show no
                    // click feedback.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = startCall != null) { startCall?.invoke() }
                            .padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(record.name, 44)
                        Column(Modifier.weight(1f)) {
                            // Missed calls are marked by drawing the name in the error colour.
                            Text(record.name, color = if (record.missed) palette.error else palette.text, fontWeight = FontWeight.SemiBold)
                            Text(label, color = palette.secondary, fontSize = 13.sp)
                        }
                        Text(callTime.format(record.time), color = palette.secondary, fontSize = 13.sp)
                        Icon(Icons.Outlined.Call, "Перезвонить", tint = palette.accent)
                    }
                    DividerLine(56)
                }
            }
        }
    }
}
