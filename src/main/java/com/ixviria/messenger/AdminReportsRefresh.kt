/*
 * Suspending entry point that hands the model and both UI states unchanged to refresh.
 */
package com.ixviria.messenger

internal suspend fun adminReportsRefresh(
    model: MessengerModel,
    errorState: androidx.compose.runtime.MutableState<String>,
    reportsState: androidx.compose.runtime.MutableState<List<AdminReport>>,
) {
    refresh(model, errorState, reportsState)
}
