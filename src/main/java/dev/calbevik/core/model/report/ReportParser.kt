/*
 * Defines a named parser contract that turns raw report bytes into a format-specific object and
 * then into generic issues, or maps SARIF runs to issues.
 */
package dev.calbevik.core.model.report

import dev.calbevik.core.model.Named
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.sarif.Run

interface ReportParser: Named {
    object Messages {
        const val REPORT_NOT_RECOGNISED = "Report not recognized"
    }

    fun parseToOriginal(originalReport: ByteArray): Any
    /**
     * The report arrives as an untyped Any, and extraInfo may be null.
     */
    fun originalToGeneric(originalReport: Any, extraInfo: RunExtraInfo?): Collection<Issue>
    fun sarifToGeneric(run: Run, extraInfo: RunExtraInfo?): Collection<Issue>
}
