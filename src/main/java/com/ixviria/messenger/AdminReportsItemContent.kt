/*
 * Draws one admin report as a card in a lazy list. The card shows the reported account, the
 * reason, the reporter, an optional collapsible excerpt and two action buttons. invoke reads the
 * report at the given index and writes into the shared busy, reports, error and confirm states
 * passed in from outside. Dismiss calls dismissReport on the given coroutine scope and removes the
 * report locally only when that call succeeds, while removal only records the report in confirm.
 */
package com.ixviria.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * items is read but never changed by this class; after a dismiss only reports.value is replaced,
 * so items can still hold a report that reports no longer has.
 */
internal class AdminReportsItemContent(
    private val items: List<AdminReport>,
    private val p: Palette,
    private val coroutineScope: CoroutineScope,
    private val model: MessengerModel,
    private val busy: MutableState<Boolean>,
    private val reports: MutableState<List<AdminReport>>,
    private val error: MutableState<String>,
    private val confirm: MutableState<AdminReport?>,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within the bounds of items, or the get throws IndexOutOfBoundsException.
        val report = items[index]
        // Each card starts collapsed and keeps this flag only while it stays in composition.
        val expanded = remember { mutableStateOf(false) }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(p.surface, RoundedCornerShape(22.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(
                    name = report.target.name,
                    size = 44,
                    avatar = report.target.avatar,
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(report.target.name, color = p.text, fontWeight = FontWeight.SemiBold)
                    Text("@${report.target.username}", color = p.secondary, fontSize = 13.sp)
                }
                // This text sits after the weighted column, so it keeps its natural width at the
                // row's end.
                Text(report.reason, color = p.error, fontSize = 13.sp)
            }
            Text("Пожаловался: @${report.reporter.username}", color = p.secondary, fontSize = 13.sp)
            if (report.excerpt.isNotEmpty()) {
                // The remembered lambda has no keys, and it captures the expanded state object
                // that is remembered for this same composition, so it toggles the right flag.
                TextButton(onClick = remember { { expanded.value = !expanded.value } }) {
                    // The count shows the number of excerpt lines even while the list is
                    // collapsed.
                    Text("Переписка (${report.excerpt.size})")
                }
                if (expanded.value) {
                    report.excerpt.forEach { Text("• $it", color = p.text, fontSize = 13.sp) }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Keeps the reported user: closes the report and drops it from the list
                val dismiss: () -> Unit = remember(coroutineScope, model, report) {
                    {
                        // The remember keys are coroutineScope, model and report, while busy,
                        // reports and error are read through their state objects when the action
                        // runs.
                        coroutineScope.launch {
                            // busy is shared state, so while it is true the buttons of every card
                            // given the same state are disabled.
                            busy.value = true
                            try {
                                model.dismissReport(report)
                                // This line runs only if dismissReport returned without throwing,
                                // and it drops the first element equal to report.
                                reports.value = reports.value - report
                            } catch (e: Exception) {
                                // On failure the report stays in reports and the exception message
                                // is written to error.
                                error.value = e.message ?: ""
                            } finally {
                                // busy is cleared after both success and failure, which enables
                                // the buttons again.
                                busy.value = false
                            }
                        }
                    }
                }
                OutlinedButton(
                    onClick = dismiss,
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                ) { Text("Оставить") }
                // Removal goes through a confirmation dialog first
                val removeAction: () -> Unit = remember(report) {
                    { confirm.value = report }
                }
                // The button only records the report in confirm, and no deletion call is made
                // here.
                Button(
                    onClick = removeAction,
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = p.error),
                ) { Text("Удалить") }
            }
        }
    }
}
