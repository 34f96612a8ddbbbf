/*
 * Composable for use inside a row that shows a text label ending with the count of report.excerpt
 * entries in parentheses, e.g. "(3)".
 */
package com.ixviria.messenger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ReportMessagesLabel(report: AdminReport) {
    Text("Сообщения (${report.excerpt.size})")
}
