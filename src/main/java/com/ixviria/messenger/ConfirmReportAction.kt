/*
 * Callback that, when invoked, writes its captured report into confirmState, replacing any earlier
 * value.
 */
package com.ixviria.messenger

private class ConfirmReportAction(
    private val report: AdminReport,
    private val confirmState: androidx.compose.runtime.MutableState<AdminReport?>,
) : () -> Unit {
    override fun invoke() {
        confirmState.value = report
    }
}
