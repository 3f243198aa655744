/*
 * Converts a collection of generic issues into a SARIF 2.1.0 log and writes it as JSON to a file.
 * export picks a compact or pretty encoder and hands the issues to genericToSarif, which wraps
 * everything in a single run of a single tool. reportToSarifResults walks the issues in order, and
 * genericIssueToSarifResult turns each one into a result plus a rule descriptor. Along the way,
 * calculateSarifLevel maps severity to a SARIF level and genericLocationToSarif converts every
 * location. Rules that share an id are collapsed so each id appears once, and the last issue's
 * descriptor wins.
 */
package dev.calbevik.core.exporter.generic

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueLocation
import dev.calbevik.core.model.generic.IssueSeverity
import dev.calbevik.core.model.report.ReportExporter
import dev.calbevik.core.model.sarif.ArtifactLocation
import dev.calbevik.core.model.sarif.Location
import dev.calbevik.core.model.sarif.Message
import dev.calbevik.core.model.sarif.MultiformatMessageString
import dev.calbevik.core.model.sarif.PhysicalLocation
import dev.calbevik.core.model.sarif.Region
import dev.calbevik.core.model.sarif.ReportingDescriptor
import dev.calbevik.core.model.sarif.Result
import dev.calbevik.core.model.sarif.ResultLevel
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.sarif.SarifLog
import dev.calbevik.core.model.sarif.SarifLogVersion
import dev.calbevik.core.model.sarif.Tool
import dev.calbevik.core.model.sarif.ToolComponent
import dev.calbevik.guesswork.utils.AdjustedPath
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.writeString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

object GenericExporterSarif : ReportExporter {
    private val logger = KotlinLogging.logger {}

    /**
     * Both allNames and name come from this list, so name is always its first entry; aliases
     * appended later do not change name.
     */
    private val names = listOf("SARIF")

    override val allNames: Collection<String> = names
    override val name: String = names.first()
    /**
     * Key in each result's property bag under which the whole serialized issue is stored.
     */
    private const val PROPERTY_NAME_GENERIC_ISSUE_VALUES = "calbevik-issue"

    // Json serializers
    private val jsonPretty : Json by lazy {
        Json { prettyPrint = true }
    }
    private val json : Json by lazy {
        Json
    }

    override fun export(report: Collection<Issue>,
                        path: String,
                        prettyPrint: Boolean) {
        // Choose json serializer
        val jsonEncoder = if (prettyPrint) {
            jsonPretty
        } else {
            json
        }

        // The whole log is encoded to one string inside the use block, so the sink is closed even
        // when encoding or writing throws; kotlinx-io's sink replaces an existing file rather than
        // appending.
        SystemFileSystem.sink(Path(path)).buffered().use { reportFile ->
            reportFile.writeString(jsonEncoder.encodeToString(genericToSarif(report)))
            reportFile.flush()
        }
    }


    private fun genericToSarif(report: Collection<Issue>):SarifLog {
        // Results keep the input order of the issues, while rules are deduplicated by id.
        val (results, rules) = reportToSarifResults(report)

        // The tool's rules are exactly the descriptors gathered from the issues, and every
        // result's ruleId refers to one of them.
        return SarifLog(
            `$schema` = "https://json.schemastore.org/sarif-2.1.0.json",
            version = SarifLogVersion._2_1_0,
            runs =
                listOf(Run(
                    tool = Tool(
                        ToolComponent(
                            name = "Calbevik SARIF Report Exporter",
                            shortDescription = MultiformatMessageString("Generic Calbevik report"),
                            rules = rules,
                            ),
                    ),
                    results = results
                )),
        )
    }

    /**
     * Transforms generic report to SARIF [Result]s and the corresponding [ReportingDescriptor]s
     * @param report Generic report
     * @return Pair containing [Result]s and the corresponding [ReportingDescriptor]s
     */
    private fun reportToSarifResults(report: Collection<Issue>): Pair<List<Result>, Set<ReportingDescriptor>> {
        val results = mutableListOf<Result>()
        // Use a map to detect overwriting
        val reportingDescriptors = mutableMapOf<String, ReportingDescriptor>()
        for (issue in report) {
            val (result, reportingDescriptor) = genericIssueToSarifResult(issue)
            reportingDescriptors[reportingDescriptor.id]?.let { oldValue ->
                if (oldValue != reportingDescriptor) {
                    logger.warn { "Overwriting rule '${reportingDescriptor.id}' with new data" }
                }
            }
            reportingDescriptors[reportingDescriptor.id] = reportingDescriptor
            results.add(result)
        }
        // The map already holds one descriptor per id, so the set has as many entries as there are
        // distinct ids.
        return Pair(results, reportingDescriptors.values.toSet())
    }

    private fun genericIssueToSarifResult(issue: Issue):Pair<Result, ReportingDescriptor> {
        // Example: detectedBy ["npm audit"] and identifiers ["CVE-1", "GHSA x"] give
        // "calbevik-export-npm-audit-CVE-1-GHSA-x". Empty lists are skipped, so an issue with
        // neither gives plain "calbevik-export".
        val ruleId = buildString {
            append("calbevik-export")
            if (issue.detectedBy.isNotEmpty()) {
                append("-").append(issue.detectedBy.joinToString("-"))
            }
            if (issue.identifiers.isNotEmpty()) {
                append("-").append(issue.identifiers.joinToString("-"))
            }
        }.replace(Regex("\\s+"), "-")

        // A null description falls back to fixed text, so fullDescription is never empty for lack
        // of data.
        val ruleFullDescription = MultiformatMessageString(
            text = issue.description ?: "No additional details provided",
        )
        val ruleHelp = MultiformatMessageString(
            text = "TODO: THIS IS PUT NEXT TO THE RESULT IN THE UI",
        )
        val ruleShortDescription = MultiformatMessageString(
            text = issue.summary,
        )
        val rule = ReportingDescriptor(
            id = ruleId,
            help = ruleHelp,
            fullDescription = ruleFullDescription,
            shortDescription = ruleShortDescription
        )
        // The result references its rule only through this id, which is what ties it to the
        // deduplicated rule in the tool component.
        val reportingDescriptorId = rule.id
        val calculatedLevel = calculateSarifLevel(issue)

        // An issue with no locations still gets exactly one location, built from a fixed
        // package.json path and sent through the same conversion as real locations.
        val locations = issue.locations.map { genericLocationToSarif(it) }.ifEmpty {
            listOf(genericLocationToSarif(
                IssueLocation(
                    path = "file://package.json",
                )
            ))
        }
        // Keep the full generic issue in the result's property bag
        val properties = JsonObject(
            mapOf(PROPERTY_NAME_GENERIC_ISSUE_VALUES to Json.encodeToJsonElement(issue))
        )
        val result = Result(
            ruleId = reportingDescriptorId,
            level = calculatedLevel,
            message = Message(
                text = issue.summary,
            ),
            locations = locations,
            properties = properties,
        )
        return Pair(result, rule)
    }

    /**
     * Translate [Issue] to it's respective SARIF [ResultLevel]
     * @param issue Generic issue
     * @return the corresponding [ResultLevel]
     */
    private fun calculateSarifLevel(issue: Issue):ResultLevel {
        // An explicit severity wins; the CVSS score is converted only when severity is null.
        // Example: severity null and cvssInfo present means fromCvssScore decides, while severity
        // LOW with any CVSS gives NOTE. If both are missing, the level is WARNING.
        return when ((issue.severity ?: issue.cvssInfo?.let {  IssueSeverity.fromCvssScore(it.cvssScore)})) {
            null -> ResultLevel.WARNING
            IssueSeverity.NONE -> ResultLevel.NONE
            IssueSeverity.LOW -> ResultLevel.NOTE
            IssueSeverity.MEDIUM -> ResultLevel.WARNING
            IssueSeverity.HIGH,
            IssueSeverity.CRITICAL -> ResultLevel.ERROR
        }
    }

    private fun genericLocationToSarif(location: IssueLocation):Location {
        val adjustedPath = AdjustedPath(logger).of(location.path)
        val uri = if (adjustedPath.isWindows == true) {
            "file://"+(adjustedPath.segments!!.joinToString("/"))
        } else adjustedPath.adjustedPath
        return Location(
            physicalLocation = PhysicalLocation(
                artifactLocation = ArtifactLocation(
                    uri = (if (uri.startsWith("http://") || uri.startsWith("https://")) "package.json" else uri) // TODO: proper URI handling
                ),
                region = Region(startLine = location.lineNumber?:1, endLine = location.lineNumber?:1, startColumn = 1, endColumn = 1)
            ),
        )
    }
}
