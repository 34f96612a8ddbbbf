/*
 * Callback that holds one report together with a coroutine scope, the model and three UI states,
 * and passes them all to resolve when invoked.
 */
package com.ixviria.messenger

private class ResolveReportAction(
    private val report: AdminReport,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val model: MessengerModel,
    private val reportsState: androidx.compose.runtime.MutableState<List<AdminReport>>,
    private val errorState: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The argument order differs from the constructor's, with the report sixth and a fixed
        // false last.
        resolve(scope, busyState, model, reportsState, errorState, report, false)
    }
}
