/*
 * Turns Semgrep output into generic Issue objects by two routes. JSON bytes are decoded by
 * parseToOriginal into a SemgrepJsonReport, which originalToGeneric hands to semgrepJsonToGeneric.
 * A SARIF Run goes through sarifToGeneric, which uses ParserSarifGeneric helpers for summary,
 * description, severity, references, locations and identifiers. Both routes set detectedBy to the
 * first scanner name, choose between component and code vulnerability types, and derive flags such
 * as REACHABLE. The companion supplies the names through Named delegation and keeps the
 * upper-cased reachable exposure strings that the SARIF route compares against.
 */
package dev.calbevik.core.parser.semgrep

import dev.calbevik.core.model.Named
import dev.calbevik.core.model.generic.Component
import dev.calbevik.core.model.generic.EMPTY_REPORT
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueFlag
import dev.calbevik.core.model.generic.IssueLocation
import dev.calbevik.core.model.generic.IssueType
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.report.ReportParser
import dev.calbevik.core.model.sarif.ReportingDescriptor
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.taxonomy.IssueTaxonomy
import dev.calbevik.core.parser.sarif.ParserSarifGeneric
import dev.calbevik.core.parser.semgrep.model.SemgrepJsonReport
import dev.calbevik.core.parser.semgrep.model.Transitivity
import dev.calbevik.core.parser.semgrep.model.sarif.SemgrepSarifPropertyBag
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.Extensions.supports
import dev.calbevik.core.util.logging.SarifLogger
import dev.calbevik.guesswork.GuessworkCommon

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.Locale

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Parser for Semgrep reports.
 *
 * Supports the JSON and SARIF formats. For the SARIF format, the original
 * JSON-based parser is not used but the dedicated SARIF parser is.
 */
class ParserSemgrep(
    val logger: KLogger = KotlinLogging.logger("Parser for '${Companion.scannerNames.first()}'")
) : ReportParser, Named by Companion {
    /**
     * Built with the parser's own logger; semgrepJsonToGeneric uses it to turn each result path
     * into a path relative to the run's extra info.
     */
    val guessworkCommon: GuessworkCommon = GuessworkCommon(logger)

    companion object : Named {
        // The first entry is what name returns, so it labels the default logger and fills
        // detectedBy on every issue.
        val scannerNames: List<String> = listOf("Semgrep", "Semgrep OSS", "Semgrep PRO")

        override val name: String
            get() = scannerNames.first()

        override val allNames: List<String>
            get() = scannerNames

        /** Human-readable strings for exposure names considered to be reachable. */
        private val reachableList: List<String> =
            listOf("Reachable", "Always reachable", "Conditionally reachable").map {
                // Upper-cased with Locale.ROOT because sarifToGeneric upper-cases the exposure the
                // same way, so "conditionally reachable" still matches.
                it.uppercase(Locale.ROOT)
            }
    }

    /**
     * The whole byte array is decoded as UTF-8 text and deserialized with the shared defaultJson;
     * malformed input surfaces as the serializer's exception.
     */
    override fun parseToOriginal(originalReport: ByteArray): Any =
        CommonUtils.defaultJson.decodeFromString<SemgrepJsonReport>(originalReport.decodeToString())

    override fun originalToGeneric(
        originalReport: Any,
        extraInfo: RunExtraInfo?,
    ): Collection<Issue> =
        when (originalReport) {
            is SemgrepJsonReport -> {
                // Only a SemgrepJsonReport is accepted here; any other object throws
                // IllegalArgumentException.
                semgrepJsonToGeneric(originalReport, extraInfo)
            }
            else -> throw IllegalArgumentException("Report not recognized")
        }

    override fun sarifToGeneric(run: Run, extraInfo: RunExtraInfo?): Collection<Issue> {
        // A run from another tool is only logged as a warning, and its results are still
        // converted.
        if (!(this.supports(run))) {
            logger.warn(throwable = null, marker = SarifLogger.Marker.EXECUTION) {
                "Unexpected: processing report produced by '${run.tool.driver.name}'"
            }
        }

        // A run without a results array yields EMPTY_REPORT, while an empty array maps to an empty
        // list.
        val results = run.results ?: return EMPTY_REPORT
        // When the caller passes no extraInfo, it is rebuilt from the run's property bag for each
        // result.
        return results.map { result ->
            val thisExtraInfo = extraInfo ?: RunExtraInfo.fromPropertyBag(run.properties)

            // The first rule whose id equals the result's ruleId is used; with no match, sarifRule
            // stays null and the helpers and default level work from the result alone.
            val sarifRule: ReportingDescriptor? =
                run.tool.driver.rules?.firstOrNull { rule -> rule.id == result.ruleId }

            val resultProps: SemgrepSarifPropertyBag? =
                result.properties?.let {
                    // A property bag that does not fit SemgrepSarifPropertyBag throws here and
                    // aborts the whole mapping, not just this result.
                    CommonUtils.defaultJson.decodeFromJsonElement<SemgrepSarifPropertyBag?>(it)
                }

            // The result's own level takes precedence over the rule's default level, and
            // identifiers are the helper's ids plus the ruleId, with nulls dropped and duplicates
            // merged.
            Issue(
                summary = ParserSarifGeneric.getSummary(result, sarifRule),
                description = ParserSarifGeneric.getDescription(result, sarifRule),
                severity =
                    ParserSarifGeneric.sarifLevelToSeverity(
                        result.level ?: sarifRule?.defaultConfiguration?.level
                    ),
                references = ParserSarifGeneric.getReferences(result, sarifRule),
                locations = ParserSarifGeneric.getLocations(result, thisExtraInfo),
                detectedBy = setOf(name),
                identifiers = (ParserSarifGeneric.getIdentifiers(result, sarifRule) + result.ruleId).filterNotNull().toSet(),
                type =
                    if (result.ruleId?.startsWith("ssc-", ignoreCase = true) == true) {
                        // The "ssc-" prefix is checked case-insensitively, so "SSC-123" counts as
                        // a component vulnerability, while a null ruleId falls to the code branch.
                        IssueType.COMPONENT_VULNERABILITY
                    } else {
                        IssueType.CODE_VULNERABILITY
                    },
                flags =
                    setOfNotNull(
                        resultProps?.exposure?.let {
                            if (it.uppercase(Locale.ROOT) in reachableList) {
                                IssueFlag.REACHABLE
                            } else {
                                // An exposure outside the reachable list gives null, so
                                // setOfNotNull leaves flags empty.
                                null
                            }
                        }
                    ),
                targets = setOfNotNull(thisExtraInfo?.target).takeIf { it.isNotEmpty() },
            )
        }
    }

    fun semgrepJsonToGeneric(
        semgrepJsonReport: SemgrepJsonReport,
        extraInfo: RunExtraInfo? = null,
    ): Collection<Issue> {
        // Each result yields exactly one issue with one location at its start line. IGNORED
        // follows isIgnored, REACHABLE and TRANSITIVE need scaInfo, and FIXABLE needs some
        // component with a non-empty fix version set.
        return semgrepJsonReport.results.map { result ->
            val identifiers =
                listOfNotNull(result.extra.metadata.cwe, result.extra.metadata.cve, result.extra.metadata.ghsa)
                    .flatten()

            val components =
                setOfNotNull(
                    result.extra.scaInfo?.run {
                        "pkg:" +
                            this.dependencyMatch.foundDependency.ecosystem +
                            "/" +
                            this.dependencyMatch.foundDependency.`package` +
                            "@" +
                            this.dependencyMatch.foundDependency.version
                    }
                )
                    .map { purlString ->
                        val purl = runCatching { CommonUtils.normalizePurl(purlString) }.getOrNull()
                        // Fix versions are the values of every map in scaFixVersions, merged into
                        // one set; absent metadata gives null and so never sets FIXABLE.
                        Component(
                            id = purlString,
                            purl = purl,
                            fixVersions =
                                result.extra.metadata.scaFixVersions
                                    ?.map { it.values }
                                    ?.flatten()
                                    ?.toSet(),
                        )
                    }
                    .toSet()

            // References join semgrepUrl and source when present with the references list. Only
            // the CWE, CVE and GHSA ids that IssueTaxonomy recognizes are kept, plus checkId.
            Issue(
                summary = result.extra.message,
                detectedBy = setOf(name),
                severity = result.extra.severity.generic,
                references =
                    setOfNotNull(result.extra.metadata.semgrepUrl, result.extra.metadata.source) +
                        (result.extra.metadata.references ?: emptyList()),
                identifiers = IssueTaxonomy.extractKnownIds(identifiers) + result.checkId,
                locations =
                    setOf(
                        IssueLocation(
                            path = guessworkCommon.attemptRelativePath(result.path, extraInfo),
                            lineNumber = result.start.line,
                        )
                    ),
                targets = setOfNotNull(extraInfo?.target).takeIf { it.isNotEmpty() },
                components = components,
                type =
                    if (result.extra.scaInfo != null) {
                        // The type depends only on whether scaInfo is present, not on the check
                        // id.
                        IssueType.COMPONENT_VULNERABILITY
                    } else {
                        IssueType.CODE_VULNERABILITY
                    },
                flags =
                    setOfNotNull(
                        if (result.extra.isIgnored) IssueFlag.IGNORED else null,
                        result.extra.scaInfo?.run { if (this.reachable) IssueFlag.REACHABLE else null },
                        result.extra.scaInfo?.dependencyMatch?.foundDependency?.transitivity?.let { transitivity ->
                            if (transitivity == Transitivity.TRANSITIVE) IssueFlag.TRANSITIVE
                            else null
                        },
                        if (components.any { it.fixVersions?.isNotEmpty() == true })
                            IssueFlag.FIXABLE
                        else null,
                    ),
            )
        }
    }
}
