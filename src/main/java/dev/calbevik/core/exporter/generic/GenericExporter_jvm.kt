/*
 * Writes a report table to a CSV file on the JVM with Apache Commons CSV. A UTF-8 writer wraps the
 * file stream, the format prints the shared header row, and each entry of values becomes one
 * record.
 */
package dev.calbevik.core.exporter.generic

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

internal fun exportCsvImpl(
    reportTable: GenericReportTableFormat,
    fileName: String,
    prettyPrint: Boolean,
) {
    // The stream creates or truncates the file, and the nested use blocks close the printer, the
    // writer and the stream, even on failure.
    FileOutputStream(File(fileName)).use { fileOutputStream ->
        OutputStreamWriter(
            fileOutputStream,
            Charsets.UTF_8,
        ).use { outputStreamWriter ->
            val csvFormat = CSVFormat.Builder.create()
                .setHeader(*GenericReportTableFormat.headers.toTypedArray())
                .get()
            CSVPrinter(outputStreamWriter, csvFormat).use { csvPrinter ->
                reportTable.values.forEach { value ->
                    csvPrinter.printRecord(value)
                }
                csvPrinter.flush()
            }
        }
    }
}
