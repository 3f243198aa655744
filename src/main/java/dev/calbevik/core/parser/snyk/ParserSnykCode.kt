/*
 * Turns Snyk Code SARIF reports into generic Issue objects. parseToOriginal parses raw bytes into
 * a SarifLog through ParserSarifGeneric. originalToGeneric then passes each run to sarifToGeneric.
 * There, each result is paired with its rule by ruleId, and each Issue field is filled by the
 * shared SARIF helpers.
 */
package dev.calbevik.core.parser.snyk

import dev.calbevik.core.model.Named
import dev.calbevik.core.model.generic.EMPTY_REPORT
import dev.calbevik.core.model.generic.Issue
import dev.calbevik.core.model.generic.IssueSeverity
import dev.calbevik.core.model.generic.IssueType
import dev.calbevik.core.model.metadata.RunExtraInfo
import dev.calbevik.core.model.report.ReportParser
import dev.calbevik.core.model.sarif.Run
import dev.calbevik.core.model.sarif.SarifLog
import dev.calbevik.core.model.taxonomy.IssueTaxonomy
import dev.calbevik.core.parser.sarif.ParserSarifGeneric

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * The logger name is built from the companion's first scanner name, giving "Parser for 'Snyk
 * Code'".
 */
class ParserSnykCode(val logger : KLogger = KotlinLogging.logger("Parser for '${scannerNames.first()}'"))
    : ReportParser, Named by Companion {
    /**
     * Named is delegated to this companion, so every instance reports the same name and allNames.
     */
    companion object : Named {
        /**
         * The first entry is the display name, used in detectedBy and in the default logger name.
         */
        val scannerNames = listOf("Snyk Code", "snykcode")

        override val name: String
            get() = scannerNames.first()
        override val allNames: List<String>
            get() = scannerNames
    }

    override fun parseToOriginal(originalReport: ByteArray): Any {
        return ParserSarifGeneric.parseToOriginal(originalReport)
    }

    /**
     * A run with no results yields EMPTY_REPORT; otherwise each SARIF result becomes exactly one
     * Issue.
     */
    override fun sarifToGeneric(run: Run, extraInfo: RunExtraInfo?): Collection<Issue> =
        run.results?.let { sarifResults ->
            sarifResults.map { sarifResult ->
                val sarifRule = run.tool.driver.rules?.firstOrNull { it.id == sarifResult.ruleId }
                // Severity comes from the result's level and falls back to the rule's default
                // level only when that maps to null. Identifiers merge the SARIF ids with ids
                // found in the rule's properties. If no rule matches, sarifRule is null and only
                // result data is used.
                Issue(
                    summary = ParserSarifGeneric.getSummary(sarifResult, sarifRule),
                    detectedBy = setOf(name),
                    description = ParserSarifGeneric.getDescription(sarifResult, sarifRule),
                    type = IssueType.CODE_VULNERABILITY,
                    severity = ParserSarifGeneric.sarifLevelToSeverity(sarifResult.level) ?: ParserSarifGeneric.sarifLevelToSeverity(sarifRule?.defaultConfiguration?.level),
                    identifiers =
                        ParserSarifGeneric.getIdentifiers(sarifResult, sarifRule) +
                        IssueTaxonomy.processJsonObjectForIds(sarifRule?.properties),
                    references = ParserSarifGeneric.getReferences(sarifResult, sarifRule),
                    locations = ParserSarifGeneric.getLocations(sarifResult, extraInfo)
                )
            }
        } ?: EMPTY_REPORT

    override fun originalToGeneric(originalReport: Any, extraInfo: RunExtraInfo?): Collection<Issue> {
        // Expects the SarifLog returned by parseToOriginal; any other type throws
        // ClassCastException.
        originalReport as SarifLog
        // Issues from all runs are joined in run order, and a log with no runs gives an empty
        // list.
        return originalReport.runs.flatMap { sarifToGeneric(it, extraInfo) }
    }
}
