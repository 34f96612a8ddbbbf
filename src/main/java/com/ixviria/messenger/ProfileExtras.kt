/*
 * Two Compose screens that navigate back by setting model.page and end with the Tabs bar.
 * BusinessCardScreen shows the signed-in account's avatar, name and a QR code of its "@username",
 * drawn cell by cell on a Canvas, with a share button. AdminReportsScreen loads pending reports
 * from the model into remembered state and lists them. Rejecting resolves a report at once, while
 * confirming first goes through a dialog. A shared busy flag disables the row buttons and lets
 * only one resolution run at a time.
 */
package com.ixviria.messenger

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.CancellationException
import kotlin.math.floor
import kotlinx.coroutines.launch

@Composable
fun BusinessCardScreen(model: MessengerModel) {
    // Without a signed-in account the screen composes nothing at all.
    val me = model.account ?: return
    val palette = LocalPalette.current
    val context = LocalContext.current
    val username = "@${me.username}"
    // ZXing encodes at its smallest size when given 0 by 0, one matrix cell per module, so the
    // Canvas below does all scaling. Remembered on username, so it is re-encoded only when the
    // username changes.
    val matrix = remember(username) { QRCodeWriter().encode(username, BarcodeFormat.QR_CODE, 0, 0) }
    Column(Modifier.fillMaxSize()) {
        Header("Визитка", { model.page = Page.Profile })
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Avatar(me.name, 76, avatar = me.avatar)
            Text(me.name, color = palette.text, fontWeight = FontWeight.SemiBold, fontSize = 22.sp)
            Text(username, color = palette.secondary)
            Canvas(Modifier.widthIn(max = 262.dp).fillMaxWidth().aspectRatio(1f).background(Color.White, RoundedCornerShape(20.dp)).padding(16.dp).semantics { contentDescription = "QR-код профиля" }) {
                // Each dark module becomes a square of whole pixels, centred in the canvas.
                val cell = floor(size.minDimension / matrix.width)
                // Example: a 230 px square canvas and a 29-wide matrix give cell = floor(7.93) =
                // 7, a drawn width of 203 and left = (230 - 203) / 2 = 13.5.
                val left = (size.width - matrix.width * cell) / 2f
                val top = (size.height - matrix.height * cell) / 2f
                // get(x, y) is true for a dark cell, and only those are painted, over the white
                // rounded background.
                repeat(matrix.height) { y -> repeat(matrix.width) { x -> if (matrix.get(x, y)) drawRect(Color.Black, Offset(left + x * cell, top + y * cell), Size(cell, cell)) } }
            }
            Text("Отсканируйте ник и найдите меня в приложении Vova Messenger", color = palette.secondary, fontSize = 14.sp)
            // Only the "@username" text is shared, not the QR image.
            Button({ context.shareText(username) }, Modifier.fillMaxWidth()) { Text("Поделиться визиткой") }
        }
        Tabs(model)
    }
}

@Composable
fun AdminReportsScreen(model: MessengerModel) {
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Null means not loaded yet; an empty list means loaded with nothing pending.
    var reports by remember { mutableStateOf<List<AdminReport>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The report waiting in the confirmation dialog; while it is non-null the AlertDialog is
    // shown.
    var confirming by remember { mutableStateOf<AdminReport?>(null) }

    // Clearing error first lets the spinner reappear during a retry if nothing has loaded yet. A
    // failure keeps the previous list. CancellationException is rethrown so that leaving the
    // screen cancels the load instead of showing an error.
    suspend fun load() {
        error = null
        try { reports = model.pendingReports() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = errorText(e) }
    }

    // Ignored while another resolution is still running.
    fun resolve(report: AdminReport, approve: Boolean) {
        if (busy) return
        busy = true
        // The report is dropped locally before the reload, so it disappears even if the reload
        // fails. load handles its own errors, so the catch here only sees failures from
        // resolveReport. busy stays true until the reload ends.
        scope.launch { try { model.resolveReport(report.id, approve); reports = reports.orEmpty().filterNot { it.id == report.id }; load() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = errorText(e) } finally { busy = false } }
    }
    // Runs once, when the screen first enters composition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize()) {
        Header("Жалобы", { model.page = Page.Security })
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(17.dp)) {
            // The error and its retry button sit above the list; retry is disabled during a
            // resolution.
            error?.let { message ->
                item { Text(message, color = palette.error); TextButton({ scope.launch { load() } }, enabled = !busy) { Text("Повторить") } }
            }
            // The spinner shows only while nothing has loaded and there is no error.
            if (reports == null && error == null) item { CircularProgressIndicator(Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally)) }
            if (reports?.isEmpty() == true && error == null) item { Text("Новых жалоб нет.", color = palette.secondary) }
            // Keying rows by report id keeps each row matched to its report when items are
            // removed.
            items(reports.orEmpty(), key = { it.id }) { report ->
                Surface(shape = RoundedCornerShape(14.dp), color = palette.surface, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(report.reason, color = palette.text, fontWeight = FontWeight.SemiBold); Text("Цель: ${report.target.name} (@${report.target.username})", color = palette.secondary); Text("Автор: @${report.reporter.username}", color = palette.secondary)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Approving only opens the dialog; rejecting next to it resolves
                            // immediately.
                            TextButton({ confirming = report }, enabled = !busy) { Text("Подтвердить", color = palette.error) }
                            TextButton({ resolve(report, false) }, enabled = !busy) { Text("Отклонить") }
                        }
                    }
                }
            }
        }
        Tabs(model)
    }
    // The dialog's confirm button is not gated by busy. It clears confirming before calling
    // resolve, so the dialog closes even when resolve returns early.
    confirming?.let { report -> AlertDialog(onDismissRequest = { confirming = null }, confirmButton = { TextButton({ confirming = null; resolve(report, true) }) { Text("Подтвердить", color = palette.error) } }, dismissButton = { TextButton({ confirming = null }) { Text("Отмена") } }, title = { Text("Подтвердить жалобу?") }, text = { Text("@${report.target.username}") }) }
}
