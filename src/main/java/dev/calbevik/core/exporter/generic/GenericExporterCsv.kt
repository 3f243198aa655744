/*
 * Exports issues as CSV under the names "CSV" or "Generic CSV" by wrapping the collection in a
 * GenericReportTableFormat and passing it to exportCsvImpl, which writes the file.
 */
package dev.calbevik.core.exporter.generic

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.report.ReportExporter

public object GenericExporterCsv : ReportExporter {

    override val allNames: Collection<String> = listOf(
            "CSV",
            "Generic CSV",
    )

    /**
     * Read from the list, so the main name is always its first entry, "CSV".
     */
    override val name: String
        get() = allNames.first()

    override fun export(report: Collection<Issue>, path: String, prettyPrint: Boolean) {
        val reportTable = GenericReportTableFormat(report = report)
        exportCsvImpl(reportTable = reportTable, fileName = path, prettyPrint = prettyPrint)
    }
}
