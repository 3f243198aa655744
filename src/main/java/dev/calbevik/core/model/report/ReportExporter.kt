/*
 * Declares a named exporter that writes issues to a file path.
 */
package dev.calbevik.core.model.report

import dev.calbevik.core.model.Named
import dev.calbevik.core.model.generic.Issue

interface ReportExporter: Named {
    fun export(report: Collection<Issue>, path: String, prettyPrint: Boolean)
}
