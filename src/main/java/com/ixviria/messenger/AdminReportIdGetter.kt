/*
 * Function object that maps an AdminReport to its id string.
 */
package com.ixviria.messenger

internal object AdminReportIdGetter : (AdminReport) -> String {
    override fun invoke(report: AdminReport): String = report.id
}
