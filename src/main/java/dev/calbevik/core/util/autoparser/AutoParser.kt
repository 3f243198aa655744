/*
 * Detects the format of a security scan report given as raw bytes and turns it into a collection
 * of generic issues. The input is first tried as SARIF. Each SARIF run then goes to the one
 * registered parser that supports it, or to the generic SARIF converter when no parser does. Input
 * that is not SARIF is offered to every registered parser, and any parser that throws is ignored.
 * The only non-empty result is returned, and ambiguity in either path raises an Error instead of
 * guessing.
 */
package dev.calbevik.core.util.autoparser

import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.report.ReportParser
import dev.calbevik.core.model.sarif.SarifLog
import dev.calbevik.core.parser.anchore.grype.ParserAnchoreGrype
import dev.calbevik.core.parser.aquasecurity.trivy.ParserAquasecurityTrivy
import dev.calbevik.core.parser.docker.scout.ParserDockerScout
import dev.calbevik.core.parser.jfrog.xray.ParserJfrogXray
import dev.calbevik.core.parser.sarif.Extensions.fromBytes
import dev.calbevik.core.parser.sarif.ParserSarifGeneric
import dev.calbevik.core.parser.semgrep.ParserSemgrep
import dev.calbevik.core.parser.snyk.ParserSnyk
import dev.calbevik.core.parser.snyk.ParserSnykCode
import dev.calbevik.core.util.Extensions.parseToGeneric
import dev.calbevik.core.util.Extensions.supports

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

class AutoParser(
    private val logger: KLogger = KotlinLogging.logger {}
) {

    // Every parser shares the injected logger, and this fixed list is both the candidate set for
    // non-SARIF input and the lookup set for SARIF runs.
    val parsers: Collection<ReportParser> = listOf(
        ParserAnchoreGrype(logger),
        ParserAquasecurityTrivy(logger),
        ParserDockerScout(logger),
        ParserJfrogXray(logger),
        ParserSemgrep(logger),
        ParserSnyk(logger),
        ParserSnykCode(logger)
    )

    init {
        if (parsers.isEmpty()) throw Error("Could not load any parsers")

        logger.debug {
            "Loaded ${parsers.size} parsers: ${parsers.joinToString { "'${it.name}'" }}"
        }
    }

    fun autoParseToGeneric(
        reportBytes: ByteArray,
        runExtraInfo: RunExtraInfo? = null
    ): Collection<Issue> {

        // Any exception while reading the bytes as SARIF means "not SARIF", so control falls
        // through to the per-parser detection below.
        val sarifReport = runCatching { SarifLog.fromBytes(reportBytes) }.getOrNull()

        if (sarifReport != null) {
            logger.info {
                "Detected SARIF report: '${sarifReport.runs.size}' runs," +
                        " '${sarifReport.runs.sumOf { it.results?.size ?: 0 }}' results"
            }
            return processSarif(sarifReport, runExtraInfo)
        }

        logger.info { "Starting autoparser -- please ignore individual parser errors below this line" }

        // A parser that throws on a foreign format is dropped by getOrNull and does not abort
        // detection. Parsers that return an empty list stay in the list and count as no match
        // below.
        val customReports = parsers.mapNotNull { parser ->
            runCatching {
                val result = parser.parseToGeneric(reportBytes, runExtraInfo)
                if (result.isNotEmpty()) {
                    logger.info {
                        buildString {
                            append("Successfully parsed '${parser.name}' report: ${result.size} findings")
                            if (runExtraInfo != null) {
                                append(". Metadata - ")
                                append("Target: '${runExtraInfo.target?.target ?: "unknown"}'")
                                runExtraInfo.target?.type?.let { append(", Type: '$it'") }
                                append(", Scanner: '${runExtraInfo.scanner ?: "unknown"}' ")
                            }
                        }
                    }
                }
                result
            }.getOrNull()
        }

        logger.info { "Autoparser finished" }

        when {
            // This is also true when every parser threw and customReports itself is empty, so that
            // case returns an empty list with a warning as well.
            customReports.all { it.isEmpty() } -> {
                logger.warn {
                    buildString {
                        append("No findings detected (or report not recognized). Metadata - ")
                        append("Target: '${runExtraInfo?.target?.target ?: "unknown"}'")
                        runExtraInfo?.target?.type?.let { append(", Type: '$it'") }
                        append(", Scanner: '${runExtraInfo?.scanner ?: "unknown"}' ")
                    }
                }
                return emptyList()
            }

            else -> {
                // For example, if two parsers return 12 and 3 issues, this list has two entries,
                // largest first. The Error then names each one's distinct detectedBy values with
                // its count.
                val reportsWithData = customReports.filter { it.isNotEmpty() }.sortedByDescending { it.size }
                if (reportsWithData.size > 1) {
                    val analysis = reportsWithData.map { report ->
                        report.flatMap { it.detectedBy }.distinct()
                            .joinToString(", ") to report.size
                    }
                    throw Error("Cannot choose the report type from: ${
                        analysis.joinToString(", ") {
                            "'${it.first} (${it.second})'"
                        }
                    }")
                }
                // Exactly one parser produced findings at this point, so its issues are returned
                // unchanged.
                return reportsWithData.first()
            }
        }
    }

    // Each run is handled on its own and the results are concatenated in run order. A single
    // ambiguous run throws, which discards the results from earlier runs.
    private fun processSarif(sarifLog: SarifLog, extraInfo: RunExtraInfo? = null): Collection<Issue> {
        return sarifLog.runs.flatMap { run ->
            val activeParsers = parsers.filter { it.supports(run) }
            when (activeParsers.size) {
                0 -> {
                    // A run that no parser claims is still converted generically rather than
                    // dropped.
                    ParserSarifGeneric.sarifToGeneric(run, extraInfo)
                }

                1 -> {
                    val activeParser = activeParsers.first()
                    logger.info {
                        "Detected SARIF Run produced by '${activeParser.name}' ('${run.tool.driver.name}')"
                    }
                    activeParser.sarifToGeneric(run, extraInfo)
                }

                else -> {
                    // Two or more parsers claiming the same run is treated as a configuration
                    // conflict, not resolved by picking one.
                    throw Error("Detected more than one scanner using the same name(s): " +
                            "${activeParsers.map { it.name }.joinToString(", ")}'")
                }
            }
        }
    }
}
