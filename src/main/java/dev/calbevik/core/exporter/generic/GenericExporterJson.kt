/*
 * Exports issues as JSON. export picks an indented or a compact encoder, encodes the whole
 * collection to one string with kotlinx.serialization, and writes that string to the given path
 * through a buffered sink.
 */
package dev.calbevik.core.exporter.generic

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.report.ReportExporter
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.writeString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

public object GenericExporterJson : ReportExporter {

    override val allNames: Collection<String> = listOf(
        "JSON",
        "Generic JSON",
    )

    override val name: String
        get() = allNames.first()

    override fun export(report: Collection<Issue>, path: String, prettyPrint: Boolean) {
        val json = when (prettyPrint) {
            true -> jsonPretty
            false -> json
        }
        // The whole document is built in memory before any byte reaches the file.
        val data = json.encodeToString(report)
        val file = Path(path)
        // use closes the sink after the write, even if the write throws.
        SystemFileSystem.sink(file).buffered().use { sink ->
            sink.writeString(data)
            sink.flush()
        }
    }

    /**
     * Built lazily, so it is only created on the first indented export.
     */
    private val jsonPretty: Json by lazy { Json { prettyPrint = true } }
    private val json: Json.Default by lazy { Json }
}
