/*
 * Converts Trivy scanner output into generic Issue records, from either Trivy's own JSON report or
 * a SARIF run. parseToOriginal decodes raw bytes into a TrivyJsonReport, and originalToGeneric
 * hands that object to trivyJsonToGeneric, which turns each vulnerability into one Issue.
 * sarifToGeneric works on a SARIF Run by itself: it matches each result to its rule by ruleId and
 * builds the Issue with the shared SARIF helpers. Both paths use the caller's target when one is
 * given and otherwise fall back to the report's repo tags, as container-image targets.
 */
package dev.calbevik.core.parser.aquasecurity.trivy

import dev.calbevik.core.model.Named
import dev.calbevik.core.model.generic.Component
import dev.calbevik.core.model.generic.CvssInfo
import dev.calbevik.core.model.generic.EMPTY_REPORT
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueFlag
import dev.calbevik.core.model.generic.IssueSeverity
import dev.calbevik.core.model.generic.IssueType
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.report.ReportParser
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.scanner.ScanTarget
import dev.calbevik.core.model.taxonomy.TargetType
import dev.calbevik.core.parser.aquasecurity.trivy.model.TrivyJsonReport
import dev.calbevik.core.parser.aquasecurity.trivy.model.sarif.TrivySarifPropertyBag
import dev.calbevik.core.parser.sarif.ParserSarifGeneric
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.logging.SarifLogger

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The class delegates Named to its companion, so the default logger name and every detectedBy
 * value use the companion's name.
 */
class ParserAquasecurityTrivy(
    val logger: KLogger = KotlinLogging.logger("Parser for '$name'")
) : ReportParser, Named by Companion {
    /**
     * The bytes are decoded as UTF-8, and any malformed JSON makes the serializer throw.
     */
    override fun parseToOriginal(originalReport: ByteArray): Any {
        val originalString = originalReport.decodeToString()
        return CommonUtils.defaultJson.decodeFromString(TrivyJsonReport.serializer(), originalString)
    }

    /**
     * Only a TrivyJsonReport is accepted here; any other object, including a SARIF run, throws.
     */
    override fun originalToGeneric(originalReport: Any, extraInfo: RunExtraInfo?): Collection<Issue> {
        return when (originalReport) {
            is TrivyJsonReport -> trivyJsonToGeneric(originalReport, extraInfo)
            else -> throw IllegalArgumentException("Report not recognized")
        }
    }

    override fun sarifToGeneric(run: Run, extraInfo: RunExtraInfo?): Collection<Issue> {
        // The run-level property bag is decoded once, outside the loop, and is used only for the
        // repo-tag target fallback.
        val sarifRunProperties = run.properties
            ?.let {
                CommonUtils.defaultJson.decodeFromJsonElement<TrivySarifPropertyBag?>(it)
            }

        // A run whose results are null yields EMPTY_REPORT. Each result searches the rule list in
        // order for a matching id, and with no match the rule stays null and the helpers receive
        // null.
        return run.results?.map { sarifResult ->
            val sarifRule = run.tool.driver.rules
                ?.firstOrNull { it.id == sarifResult.ruleId }

            // When the caller supplies no extra info, it is rebuilt from the run's property bag
            // for each result.
            val extraInfoLocal = extraInfo ?: RunExtraInfo.fromPropertyBag(run.properties)

            val sarifRulePropertyBag = sarifRule?.properties
                ?.let { CommonUtils.defaultJson.decodeFromJsonElement<TrivySarifPropertyBag?>(it) }

            // The rule's security-severity string is read as a CVSS score, so "7.5" gives 7.5 and
            // sets both the severity and cvssInfo. A missing or non-numeric value gives null, and
            // severity then comes from the result's SARIF level, or else from the rule's default
            // level.
            val cvssScore = sarifRulePropertyBag?.securitySeverity?.toDoubleOrNull()
            val severity = cvssScore
                ?.let { IssueSeverity.fromCvssScore(it) }
                ?: ParserSarifGeneric.sarifLevelToSeverity(sarifResult.level ?: sarifRule?.defaultConfiguration?.level)

            Issue(
                summary = ParserSarifGeneric.getSummary(sarifResult, sarifRule),
                detectedBy = setOf(name),
                description = ParserSarifGeneric.getDescription(sarifResult, sarifRule),
                type = IssueType.COMPONENT_VULNERABILITY,
                severity = severity,
                cvssInfo = cvssScore?.let { CvssInfo(it) },
                identifiers = setOfNotNull(sarifRule?.id),
                references = ParserSarifGeneric.getReferences(sarifResult, sarifRule),
                locations = ParserSarifGeneric.getLocations(sarifResult, extraInfoLocal),
                targets = extraInfoLocal?.target
                    ?.let { setOf(it) }
                    ?: sarifRunProperties
                        ?.repoTags
                        ?.map { ScanTarget(it, TargetType.CONTAINER_IMAGE) }
                        ?.toSet()
            )
        } ?: EMPTY_REPORT
    }

    /**
     * Results with null vulnerabilities contribute nothing, and a null results list yields
     * EMPTY_REPORT.
     */
    fun trivyJsonToGeneric(originalReport: TrivyJsonReport, extraInfo: RunExtraInfo?): Collection<Issue> {
        return originalReport.results?.flatMap { result ->
            result.vulnerabilities?.map { vulnerability ->
                val cvssInfo = vulnerability.cvss
                    ?.entries
                    ?.maxByOrNull { it.value.v3Score ?: it.value.v2Score ?: 0.0 }
                    ?.let { cvss ->
                        val cvssScoreValue = cvss.value.v3Score ?: cvss.value.v2Score
                        // The CVSS entry with the highest score wins, where each entry's score is
                        // v3, else v2, else 0.0. For example, {a: v3 7.5} and {b: v2 9.0} picks b
                        // with 9.0. This branch runs only when the winning entry has no score at
                        // all.
                        if (cvssScoreValue != null) {
                            val cvssVector = cvss.value.v3Vector ?: cvss.value.v2Vector
                            CvssInfo(cvssScoreValue, cvssVector)
                        } else {
                            logger.error(throwable = null, marker = SarifLogger.Marker.EXECUTION) { "Unexpected: both V3 and V2 CVSS score were null" }
                            null
                        }
                    }

                // Trivy's own label takes precedence. "UNKNOWN" or an unrecognised label maps to
                // null, and then the severity is derived from the chosen CVSS score.
                val severity = vulnerability.severity
                    ?.let { trivySeverityToGeneric(it) }
                    ?: cvssInfo?.let { IssueSeverity.fromCvssScore(it.cvssScore) }

                // If a vulnerability has neither a title nor an ID, or its component has no pkgId,
                // pkgName or purl, an Error is thrown and the whole parse aborts. A fixedVersion
                // of "1.2.3, 1.3.0" becomes the fixVersions {"1.2.3", "1.3.0"}.
                Issue(
                    summary = vulnerability.title ?: vulnerability.vulnerabilityId
                    ?: throw Error("Unexpected: Trivy didn't provide any vulnerability information"),
                    detectedBy = setOf(name),
                    description = vulnerability.description,
                    type = IssueType.COMPONENT_VULNERABILITY,
                    severity = severity,
                    cvssInfo = cvssInfo,
                    targets = extraInfo?.target
                        ?.let { setOf(it) }
                        ?: originalReport.metadata
                            ?.repoTags
                            ?.map { ScanTarget(it, TargetType.CONTAINER_IMAGE) }
                            ?.toSet(),
                    identifiers = listOfNotNull(
                        vulnerability.vulnerabilityId?.let { listOf(it) },
                        vulnerability.cweIds
                    ).flatten().toSet(),
                    references = listOfNotNull(
                        vulnerability.references,
                        vulnerability.primaryUrl?.let { listOf(it) }
                    )
                        .flatten()
                        .toSet(),
                    flags = if (vulnerability.status.contentEquals("fixed", ignoreCase = true) || vulnerability.fixedVersion != null) {
                        // An issue is marked fixable when its status equals "fixed", ignoring
                        // case, or when any fixed version is present.
                        setOf(IssueFlag.FIXABLE)
                    } else {
                        setOf()
                    },
                    components = setOf(
                        Component(
                            id = vulnerability.pkgId ?: vulnerability.pkgName ?: vulnerability.pkgIdentifier?.purl
                            ?: throw Error("Unexpected: Trivy didn't provide any component information"),
                            purl = vulnerability.pkgIdentifier?.purl?.let { CommonUtils.normalizeAndCheckPurl(it) },
                            fixVersions = vulnerability.fixedVersion?.split(',')?.map { it.trim() }?.toSet()
                        )
                    )
                )
            } ?: EMPTY_REPORT
        } ?: EMPTY_REPORT
    }

    /**
     * The label is upper-cased before matching, so "high" and "High" both map to HIGH.
     */
    fun trivySeverityToGeneric(trivySeverity: String): IssueSeverity? {
        return when (trivySeverity.uppercase()) {
            "LOW" -> IssueSeverity.LOW
            "MEDIUM" -> IssueSeverity.MEDIUM
            "HIGH" -> IssueSeverity.HIGH
            "CRITICAL" -> IssueSeverity.CRITICAL
            "UNKNOWN" -> null
            else -> {
                logger.warn(throwable = null, marker = SarifLogger.Marker.EXECUTION) { "Unknown Trivy severity: '$trivySeverity'. Returning null" }
                null
            }
        }
    }

    companion object : Named {
        override val name = "Aquasecurity Trivy"

        /**
         * These aliases list the other names under which this scanner can be recognised, with the
         * canonical name first.
         */
        override val allNames = listOf(name, "Aquasec Trivy", "Trivy Vulnerability Scanner", "Trivy")
    }
}
