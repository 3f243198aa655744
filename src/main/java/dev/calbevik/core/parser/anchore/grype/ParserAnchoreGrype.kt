/*
 * Converts Grype vulnerability reports into generic Issue objects, from either Grype's native JSON
 * output or a SARIF run. parseToOriginal decodes raw bytes into a GrypeJsonReport, and
 * originalToGeneric passes that object to grypeJsonToGeneric, which turns each match into one
 * component-vulnerability Issue. sarifToGeneric works separately from a SARIF Run: it looks up
 * each result's rule and reads the security severity and purls from that rule's property bag. Only
 * the JSON path uses GuessworkCommon to rewrite artifact paths, and only the JSON path uses
 * grypeSeverityToGeneric.
 */
package dev.calbevik.core.parser.anchore.grype

import dev.calbevik.core.model.Named
import dev.calbevik.core.model.generic.Component
import dev.calbevik.core.model.generic.CvssInfo
import dev.calbevik.core.model.generic.EMPTY_REPORT
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueFlag
import dev.calbevik.core.model.generic.IssueLocation
import dev.calbevik.core.model.generic.IssueSeverity
import dev.calbevik.core.model.generic.IssueType
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.report.ReportParser
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.taxonomy.IssueTaxonomy
import dev.calbevik.core.parser.anchore.grype.model.GrypeJsonReport
import dev.calbevik.core.parser.anchore.grype.model.sarif.GrypeSarifPropertyBag
import dev.calbevik.core.parser.sarif.ParserSarifGeneric
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.Extensions.getPlainText
import dev.calbevik.core.util.logging.SarifLogger
import dev.calbevik.guesswork.GuessworkCommon

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The default logger name reads scannerNames from the companion, so it becomes "Parser for
 * 'Grype'". Because Named is delegated to the companion, every instance reports the same name and
 * allNames.
 */
class ParserAnchoreGrype(
    val logger: KLogger = KotlinLogging.logger("Parser for '${scannerNames.first()}'")
) : ReportParser, Named by Companion {

    companion object : Named {
        /**
         * The first entry is the canonical name, used for the logger, for name and for each
         * issue's detectedBy, so reordering the list changes all three.
         */
        private val scannerNames = listOf("Grype", "Anchore Grype")
        override val name: String get() = scannerNames.first()
        override val allNames: List<String> get() = scannerNames
    }

    /**
     * Built with the parser's own logger; grypeJsonToGeneric calls it to turn each artifact
     * location path into a path relative to the run's extra info.
     */
    val guessworkCommon = GuessworkCommon(logger)


    override fun parseToOriginal(originalReport: ByteArray): Any {
        // The bytes are decoded as UTF-8 and deserialized with the shared defaultJson settings;
        // malformed JSON throws instead of returning a partial report.
        return CommonUtils.defaultJson.decodeFromString<GrypeJsonReport>(originalReport.decodeToString())
    }

    /**
     * Only reports produced by parseToOriginal are accepted; anything else throws.
     */
    override fun originalToGeneric(originalReport: Any, extraInfo: RunExtraInfo?): Collection<Issue> {
        // The Any returned by parseToOriginal is narrowed back here, which is why the two methods
        // must be used as a pair.
        return when(originalReport) {
            is GrypeJsonReport -> grypeJsonToGeneric(originalReport, extraInfo)
            else -> throw IllegalArgumentException("Report not recognized")
        }
    }

    /**
     * Builds one Component per match from the artifact purl and its fix versions. If normalizePurl
     * throws, the component keeps the raw purl and the normalized form is null, so the issue is
     * still produced.
     */
    fun grypeJsonToGeneric(
        originalReport: GrypeJsonReport,
        extraInfo: RunExtraInfo?
    ): Collection<Issue> {
        // Each match becomes exactly one Issue, so the output size equals the number of matches.
        return originalReport.matches.map { match ->
            val component = Component(
                match.artifact.purl,
                runCatching { CommonUtils.normalizePurl(match.artifact.purl) }.getOrNull(),
                match.vulnerability.fix.versions.toSet()
            )
            // The primary id comes first and related ids follow; converting to a set later drops
            // duplicates.
            val identifiers = listOf(match.vulnerability.id) + match.relatedVulnerabilities.map { it.id }
            // With no description, the summary becomes "<purl> - <id>".
            val issueDescription = match.vulnerability.description
                ?: "${match.artifact.purl} - ${match.vulnerability.id}"

            // cvssInfo keeps the CVSS entry with the highest base score, so entries scoring 5.3
            // and 7.5 give CvssInfo(7.5, that entry's vector), and no entries give null. targets
            // is null rather than an empty set when no target is known. FIXABLE is set only when
            // at least one fix version exists.
            Issue(
                summary = issueDescription,
                detectedBy = setOf(name),
                type = IssueType.COMPONENT_VULNERABILITY,
                severity = match.vulnerability.severity?.let { grypeSeverityToGeneric(it) },
                cvssInfo = match.vulnerability.cvss.maxByOrNull { it.metrics.baseScore }
                    ?.run { CvssInfo(metrics.baseScore, vector) },
                targets = setOfNotNull(extraInfo?.target).ifEmpty { null },
                identifiers = identifiers.toSet(),
                references = (match.vulnerability.advisories.map { it.link } + match.vulnerability.dataSource).toSet(),
                flags = component.fixVersions.takeIf { !it.isNullOrEmpty() }?.run { setOf(IssueFlag.FIXABLE) } ?: emptySet(),
                locations = match.artifact.locations.map { IssueLocation(
                    guessworkCommon.attemptRelativePath(it.path, extraInfo)
                ) }.toSet(),
                components = setOf(component)
            )
        }
    }

    /**
     * Each SARIF result maps to one Issue. Results whose ruleId matches no rule still produce an
     * issue, with no rule-based identifiers, severity or components.
     */
    override fun sarifToGeneric(run: Run, extraInfo: RunExtraInfo?): Collection<Issue> {
        // A run with no results yields EMPTY_REPORT rather than an empty mapped list.
        return run.results?.map { sarifResult ->
            val sarifRule = run.tool.driver.rules?.firstOrNull { it.id == sarifResult.ruleId }
            // Explicitly passed extra info wins over what the run's property bag provides.
            val runExtraInfo = extraInfo ?: RunExtraInfo.fromPropertyBag(run.properties)
            // Null when the rule is missing or has no properties; otherwise it is the raw string
            // from Grype's property bag.
            val securitySeverity = sarifRule?.let { rule ->
                rule.properties?.let {
                    // The same property bag is decoded again further down for purls, so both reads
                    // depend on the shape of GrypeSarifPropertyBag.
                    CommonUtils.defaultJson.decodeFromJsonElement<GrypeSarifPropertyBag?>(it)?.securitySeverity
                }
            }

            // The rule's short description starts with the vulnerability id
            val identifiersWithoutRuleId = sarifRule
                ?.shortDescription
                ?.getPlainText()
                ?.substringBefore(' ', sarifRule.id)
                ?.let { IssueTaxonomy.extractKnownIds(it) }

            // The rule id is always added to the identifiers. If the short description has no
            // space, the rule id itself is scanned for known ids.
            Issue(
                summary = ParserSarifGeneric.getSummary(sarifResult, sarifRule),
                detectedBy = setOf(name),
                description = ParserSarifGeneric.getDescription(sarifResult, sarifRule),
                type = IssueType.COMPONENT_VULNERABILITY,
                severity = securitySeverity?.toDoubleOrNull()?.let { IssueSeverity.fromCvssScore(it) }
                    ?: ParserSarifGeneric.sarifLevelToSeverity((sarifResult.level ?: sarifRule?.defaultConfiguration?.level)),
                cvssInfo = securitySeverity?.toDoubleOrNull()?.let { CvssInfo(it) },
                targets = setOfNotNull(runExtraInfo?.target).ifEmpty { null },
                identifiers = (identifiersWithoutRuleId ?: emptySet()) + setOfNotNull(sarifRule?.id),
                references = ParserSarifGeneric.getReferences(sarifResult, sarifRule),
                locations = ParserSarifGeneric.getLocations(sarifResult, runExtraInfo),
                components = sarifRule?.let { rule ->
                    rule.properties?.let { properties ->
                        val deserialized = CommonUtils.defaultJson
                            .decodeFromJsonElement<GrypeSarifPropertyBag?>(properties)

                        // Without rule properties or purls, the issue gets no affected components.
                        deserialized?.purls?.map { purl ->
                            Component(purl, runCatching { CommonUtils.normalizePurl(purl)}.getOrNull())
                        }?.toSet()
                    }
                } ?: emptySet()
            )
        } ?: EMPTY_REPORT
    }

    /**
     * Matching ignores case. "unknown" returns null silently, while unrecognised values also
     * return null but log a warning.
     */
    fun grypeSeverityToGeneric(grypeSeverity: String): IssueSeverity? = when (grypeSeverity.lowercase()) {
        "negligible" -> IssueSeverity.NONE
        "unknown" -> null
        "critical" -> IssueSeverity.CRITICAL
        "high" -> IssueSeverity.HIGH
        "medium" -> IssueSeverity.MEDIUM
        "low" -> IssueSeverity.LOW
        else -> run {
            // Logged under the EXECUTION marker so that unexpected severities from a newer scanner
            // output can be spotted without failing the parse.
            logger.warn(marker = SarifLogger.Marker.EXECUTION) { "Unknown Grype severity: '$grypeSeverity'. Returning null" }
            // A null severity leaves the Issue's severity unset.
            null
        }
    }

}
