/*
 * Writes a collection of issues to a file as a standalone HTML page holding a single table. export
 * turns the issues into table data with GenericReportTableFormat, builds the page with the
 * kotlinx.html builder, and prepends a doctype. It then writes the finished string to the given
 * path in one call. Nothing is kept between calls.
 */
package dev.calbevik.core.exporter.generic

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.report.ReportExporter
import kotlinx.html.*
import kotlinx.html.stream.createHTML
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.writeString

object GenericExporterHtml : ReportExporter {
    /**
     * The first entry doubles as the exporter's name, so reordering this list changes what name
     * returns.
     */
    override val allNames = listOf("HTML", "Generic HTML")

    override val name: String
        get() = allNames.first()

    override fun export(
        report: Collection<Issue>,
        path: String,
        prettyPrint: Boolean,
    ) {
        val reportTable = GenericReportTableFormat(report)
        // The stylesheet is passed through unsafe below, so the builder inserts it raw instead of
        // escaping it as text.
        val style = "body{font-family:Arial,sans-serif;padding:20px;}" +
            "table{border-collapse:collapse;width:100%;}" +
            "table,th,td{border:1px solid black;}" +
            "th,td{padding:8px;text-align:left;vertical-align:top;}" +
            "th{background-color:#f2f2f2;}"
        val htmlReport = buildString {
            // The doctype is written by hand ahead of the markup that createHTML returns.
            appendLine("<!DOCTYPE html>")
            appendLine()
            // prettyPrint is handed to createHTML, which uses it to decide whether to indent the
            // generated markup and break it across lines.
            appendLine(
                createHTML(prettyPrint).html {
                    lang = "en"
                    head {
                        meta {
                            httpEquiv = "Content-Type"
                            content = "text/html; charset=utf-8"
                        }
                        meta {
                            httpEquiv = "Content-Language"
                            content = "en-us"
                        }
                        meta {
                            name = "viewport"
                            content = "width=device-width, initial-scale=1.0"
                        }
                        meta {
                            name = "description"
                            content = "Calbevik Generic HTML Report"

                        }
                        title { +"Calbevik Generic HTML Report" }
                        // Setting target _blank on base makes every link in the page open in a new
                        // browsing context.
                        base { target = "_blank" }

                        style {
                            unsafe {
                                +style
                            }
                        }
                    }
                    body {
                        table {
                            thead {
                                tr {
                                    // The header row comes from the shared headers list, while
                                    // each body row comes from this report's values.
                                    GenericReportTableFormat.headers.forEach {
                                        th { +it }
                                    }
                                }
                            }
                            tbody {
                                reportTable.values.forEach {
                                    tr {
                                        it.forEach { cellValue ->
                                            td {
                                                // Each line of a multi-line cell ends with a line break
                                                cellValue.split("\n").forEach { cellText ->
                                                    +cellText
                                                    // For example, "a\nb" renders as a, br, b, br, and
                                                    // an empty value still produces one br.
                                                    br()
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            )
        }

        // The sink is opened without append, so an existing file at path is overwritten. use
        // closes the sink even if writing throws.
        SystemFileSystem.sink(Path(path)).buffered()
            .use {
                it.writeString(htmlReport)
            }
    }
}
