/*
 * Converts SARIF JSON bytes into the SarifLog model and then into generic Issue collections.
 * parseToOriginal decodes the bytes, and originalToGeneric casts the result and flattens every run
 * through sarifToGeneric. For each result, sarifToGeneric looks up the driver rule with the same
 * id and passes the result and the rule to helpers that pick the summary, description, severity,
 * identifiers, references and locations. The Issue type comes from the scanner-name table first
 * and falls back to id-based detection. The object holds no mutable state, so its helpers can be
 * called in any order.
 */
package dev.calbevik.core.parser.sarif

import dev.calbevik.core.model.generic.EMPTY_REPORT
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueLocation
import dev.calbevik.core.model.generic.IssueSeverity
import dev.calbevik.core.model.generic.IssueType
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.report.ReportParser
import dev.calbevik.core.model.sarif.PhysicalLocation
import dev.calbevik.core.model.sarif.Result
import dev.calbevik.core.model.sarif.ResultLevel
import dev.calbevik.core.model.sarif.ReportingDescriptor
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.sarif.SarifLog
import dev.calbevik.core.model.taxonomy.IssueTaxonomy.Companion.processJsonObjectForIds
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.Extensions.getPlainText
import dev.calbevik.core.util.logging.MemoryLogger
import dev.calbevik.guesswork.GuessworkCommon
import kotlinx.serialization.json.Json

object ParserSarifGeneric : ReportParser {
    override val allNames: Collection<String> = listOf("Generic SARIF", "SARIF")
    override val name: String
        get() = allNames.first()

    /**
     * Decodes the bytes as UTF-8 and then as JSON, so malformed input surfaces as a kotlinx
     * serialization exception.
     */
    override fun parseToOriginal(originalReport: ByteArray): Any =
        Json.decodeFromString<SarifLog>(originalReport.decodeToString())

    @Deprecated("Not intended to use directly. Suppress explicitly with justification when using this method.", ReplaceWith("BespokeToolParser.sarifToGeneric()"), DeprecationLevel.WARNING)
    override fun sarifToGeneric(run: Run, extraInfo: RunExtraInfo?): Collection<Issue> {
        // A run whose results list is null yields EMPTY_REPORT, and the first driver rule whose id
        // equals the result's ruleId is the one used.
        return run.results?.map { sarifResult ->
            val sarifRule = run.tool.driver.rules?.find { it.id == sarifResult.ruleId }
            val identifiers = getIdentifiers(sarifResult, sarifRule)

            Issue(
                summary = getSummary(sarifResult, sarifRule),
                detectedBy = setOf(run.tool.driver.name),
                description = getDescription(sarifResult, sarifRule),
                type = attemptDetectTypeByScannerName(run) ?: CommonUtils.detectIssueTypeFromId(identifiers),
                severity = sarifLevelToSeverity(sarifResult.level ?: sarifRule?.defaultConfiguration?.level),
                identifiers = identifiers,
                references = getReferences(sarifResult, sarifRule),
                locations = getLocations(sarifResult, extraInfo)
            )
        } ?: EMPTY_REPORT
    }

    override fun originalToGeneric(originalReport: Any, extraInfo: RunExtraInfo?): Collection<Issue> =
        (originalReport as SarifLog).let {
            // Throws ClassCastException if anything other than a SarifLog is passed.
            it.runs.flatMap { sarifToGeneric(it, extraInfo) }
        }

    fun getLocations(result: Result, extraInfo: RunExtraInfo?): Set<IssueLocation> {
        // Locations lacking a physical location or URI are dropped, and identical ones collapse in
        // the set.
        return result.locations?.mapNotNull { location ->
            getGenericLocation(location.physicalLocation, extraInfo)
        }?.toSet() ?: emptySet()
    }

    fun getSummary(result: Result, sarifRule: ReportingDescriptor?) =
        result.message
            .getPlainText()
            ?: TODO("Impossible scenario: Message with both text and markdown fields blank or null")

    /**
     * Prefers help, then fullDescription, then shortDescription, and returns null when all are
     * absent.
     */
    fun getDescription(result: Result, sarifRule: ReportingDescriptor?) =
        sarifRule?.help?.getPlainText()
            ?: sarifRule?.fullDescription?.getPlainText()
            ?: sarifRule?.shortDescription?.getPlainText()

    private fun attemptDetectTypeByScannerName(sarifRun: Run): IssueType? {
        val scanners = mapOf(
            "Docker Scout" to IssueType.COMPONENT_VULNERABILITY,
            "Grype" to IssueType.COMPONENT_VULNERABILITY,
            "JFrog Xray SCA" to IssueType.COMPONENT_VULNERABILITY,
            "Semgrep OSS" to IssueType.CODE_VULNERABILITY,
            "Snyk Container" to IssueType.COMPONENT_VULNERABILITY,
            "Snyk Open Source" to IssueType.COMPONENT_VULNERABILITY,
            "SnykCode" to IssueType.CODE_VULNERABILITY,
            "Trivy" to IssueType.COMPONENT_VULNERABILITY,
        )
        // Matches are substring and case-insensitive, and the first entry in map order wins, e.g.
        // a driver named "grype-cli" matches "Grype".
        scanners.forEach {
            if (sarifRun.tool.driver.name.contains(it.key, ignoreCase = true))
                return it.value
        }
        return null
    }

    fun sarifLevelToSeverity(sarifLevel: ResultLevel?) =
        when (sarifLevel) {
            ResultLevel.ERROR -> IssueSeverity.HIGH
            ResultLevel.WARNING -> IssueSeverity.MEDIUM
            ResultLevel.NOTE -> IssueSeverity.LOW
            // NONE and a missing level both leave severity unset.
            ResultLevel.NONE -> null
            null -> null
        }

    fun getReferences(sarifResult: Result, sarifRule: ReportingDescriptor?): Set<String> =
        setOfNotNull(sarifRule?.helpUri)

    /**
     * Null id collections are skipped, and the rest are merged and deduplicated, e.g. rule id
     * {"R1"} plus property ids {"R1","X"} gives {"R1","X"}.
     */
    fun getIdentifiers(sarifResult: Result, sarifRule: ReportingDescriptor?): Set<String> =
        setOfNotNull(
            getRuleId(sarifResult, sarifRule),
            sarifResult.properties.processJsonObjectForIds(),
            sarifRule?.properties.processJsonObjectForIds(),
        ).flatten()
            .toSet()

    /**
     * At most one id: the result's ruleId, or the rule's id if that is null.
     */
    fun getRuleId(sarifResult: Result, sarifRule: ReportingDescriptor?): Set<String> =
        setOfNotNull(
            sarifResult.ruleId
                ?: sarifRule?.id
        )

    fun getGenericLocation(physicalLocation: PhysicalLocation?, extraInfo: RunExtraInfo?): IssueLocation? {
        // Any missing link in the location-to-URI chain makes the whole location null, and a fresh
        // MemoryLogger is created per call.
        val path = physicalLocation?.artifactLocation?.uri
            ?.let { GuessworkCommon(MemoryLogger()).attemptRelativePath(it, extraInfo) }
            ?: return null

        return IssueLocation(
            path = path,
            lineNumber = physicalLocation.region?.startLine
        )
    }

}
